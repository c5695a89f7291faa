package gr.cyravio.statics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Various statics dealing with files. Stuff like remote files caching,
 * storage options etc.
 */
@SuppressLint({ "DefaultLocale", "SdCardPath" })
public class nvkLocalFiles {

	// Extra preferences fields (in case you wish to use them)

	public static final String FILE_MANAGER = "file_manager";
	public static String USER_PREFERENCES = "";
	public static String SP_PREFERENCES = "";
	public static String SP_USER = "";
	public static String SP_FACEBOOK = "";

	// Evaluated once when the class loads, so later changes in the media state are not reflected
	// here.
	public static final boolean CanWriteInSD = SetCanWriteToSD();

	public static String FilesDirectory = "";
	public static String CacheDirectory = "";
	
	public static String FILES_PREFIX = "";
	public static String SUFFIX_DOWNLOADING = ".downloading";
	public static String SDCARD_ROOT = Environment.getExternalStorageDirectory().toString();

	// Names are lower-cased before matching, so a prefix with any upper-case letter will never
	// match; an empty prefix matches every file.
	private static FilenameFilter FILES_FILTER = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String filename) {
			return (filename.toLowerCase().startsWith(FILES_PREFIX));
		}
	};

	private static FilenameFilter DOWNLOADING_FILES_FILTER = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String name) {
			return name.toLowerCase().endsWith(SUFFIX_DOWNLOADING);
		}
	};

	public static final boolean isInitialized() {
		// FilesDirectory and CacheDirectory start empty and are filled by Initialize or
		// SetFilesDirectory, so this is false until one of them has run.
		return (!FilesDirectory.equals("") && !CacheDirectory.equals("") && FILES_FILTER != null);
	}

	/**
	 * Initialize nvkLocalFiles. You should call this method just after setting all the USER_PREFERENCES, SP_PREFERENCES, SP_USER
	 * SP_FACEBOOK e.t.c. from Application class. <b>nvkGeneral.ApplicationContext</b> must already be set.
	 */
	public static void Initialize() {
		// Any failure is only logged, so the directory fields may stay empty and callers should
		// check isInitialized.
		try {
			// Normally to be equals to "/data/data/<package_name>/"
			String ApplicationDirectory = "/data/data/" + nvkGeneral.ApplicationContext.getPackageName() + "/";

			// Get files and cache directories of the application
			FilesDirectory = (nvkGeneral.ApplicationContext.getFileStreamPath("") != null) ? (nvkGeneral.ApplicationContext.getFileStreamPath("").toString() + "/") : (ApplicationDirectory + "files/");
			// Initialize ends both directory paths with "/", because other methods append file
			// names directly to CacheDirectory.
			CacheDirectory = (nvkGeneral.ApplicationContext.getCacheDir() != null) ? (nvkGeneral.ApplicationContext.getCacheDir() + "/") : (ApplicationDirectory + "cache/");

			if (!new File(FilesDirectory).exists())
				new File(FilesDirectory).mkdirs();

			if (!new File(CacheDirectory).exists())
				new File(CacheDirectory).mkdirs();

			if (FILES_PREFIX.equals(""))
				Log.i("INVOKE CONTROLS", "FILES_PREFIX is not set");
			if (USER_PREFERENCES.equals(""))
				Log.i("INVOKE CONTROLS", "USER_PREFERENCES is not set");

			// Get the sdcard root
			try {
				// SECONDARY_STORAGE takes priority over EXTERNAL_STORAGE; if neither is set, the
				// value read when the class loaded is kept.
				String pathCheck = System.getenv("SECONDARY_STORAGE");
				if (pathCheck != null) {
					SDCARD_ROOT = pathCheck;
				} else {
					pathCheck = System.getenv("EXTERNAL_STORAGE");
					if (pathCheck != null)
						SDCARD_ROOT = pathCheck;
				}
			} catch (Exception ex) {
				nvkErrorHandler.PrintError(ex);
			}
		} catch (Exception ex) {
			nvkErrorHandler.PrintError(ex);
		}
	}

	// The prefix is read when each filter is called, so replacing the filter is not needed for the
	// new prefix to apply. A null prefix becomes empty, which makes the filter accept every file.
	public static void SetFilesPrefix(String prefix) {
		try {
			FILES_PREFIX = (prefix == null) ? "" : prefix;
			FILES_FILTER = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					return (filename.toLowerCase().startsWith(FILES_PREFIX));
				}
			};
		} catch (Exception ex) {
			nvkErrorHandler.PrintError(ex);
		}
	}

	// This changes only the filter. GetTempDownloadingFileByUrl always appends the literal
	// ".downloading", so after a change the two can disagree. A null or empty suffix makes the
	// filter match every file.
	public static void SetFilesSuffix(String suffix) {
		try {
			SUFFIX_DOWNLOADING = (suffix == null) ? "" : suffix;
			DOWNLOADING_FILES_FILTER = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					return filename.toLowerCase().endsWith(SUFFIX_DOWNLOADING);
				}
			};
		} catch (Exception ex) {
			nvkErrorHandler.PrintError(ex);
		}
	}

	/**
	 * Get the cache file location for a given url
	 * 
	 * @param url
	 *            file location that should be accessed
	 * @return an atmost unique identifier of an url to be stored inside of the
	 *         application's cache directory
	 */
	public static File GetTempFileByUrl(String url) {
		// The name is the prefix plus the 32 hex characters of the URL's MD5, so the same URL
		// always maps to the same file. If hashing fails, the name falls back to the bare prefix.
		return new File(CacheDirectory + FILES_PREFIX + MD5Filename(url));
	}

	/**
	 * Get a temporary file to be used from the cache directory of the
	 * application
	 * 
	 * @param url
	 *            The url of the file to be cached
	 * @return A factorized location in the application's cache directory that
	 *         is going to be used to temporarily cache data of the file
	 *         specified by the given url
	 */
	public static File GetTempDownloadingFileByUrl(String url) {
		// This is the same name as GetTempFileByUrl with ".downloading" appended, so an incomplete
		// download never takes the final name.
		return new File(CacheDirectory + FILES_PREFIX + MD5Filename(url) + ".downloading");
	}

	/**
	 * Checks if external storage is available for read and write
	 */
	public static boolean SetCanWriteToSD() {
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		try {
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				// We can read and write the media
				mExternalStorageAvailable = mExternalStorageWriteable = true;
			} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				// We can only read the media
				mExternalStorageAvailable = true;
				mExternalStorageWriteable = false;
			} else {
				// Something else is wrong. It may be one of many other states,
				// but all we need to know is we can neither read nor write
				mExternalStorageAvailable = mExternalStorageWriteable = false;
			}
		} catch (Exception ex) {
			nvkErrorHandler.PrintError(ex);
		}
		// Returns true only when the media state is MEDIA_MOUNTED. A read-only mount or any
		// exception gives false.
		return (mExternalStorageAvailable && mExternalStorageWriteable);
	}

	/**
	 * Sets the files and cache directory of the application
	 * 
	 * @param context
	 *            The context whose files/cache directories should be loaded.
	 */
	public static void SetFilesDirectory(Context context) {
		// The "store" value is written back only when it is already 1. If the SD card cannot be
		// written it becomes 0, so internal storage is used from then on.
		try {
			// Get the files and cache directory
			if (context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE).getInt("store", 0) == 1) {
				if (CanWriteInSD) {
					// Unlike CacheDirectory, this path has no trailing "/". Callers must add a
					// separator before appending names.
					FilesDirectory = context.getExternalFilesDir(null).toString();
					context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE).edit().putInt("store", 1).commit();
				} else {
					FilesDirectory = context.getFilesDir().toString();
					context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE).edit().putInt("store", 0).commit();
				}
			} else {
				FilesDirectory = context.getFilesDir().toString();
			}
			CacheDirectory = context.getCacheDir().getPath() + "/";

			// Create cache dir anyway in-case it does not exist
			File fileCacheDirectory = new File(CacheDirectory);
			if (!fileCacheDirectory.exists())
				fileCacheDirectory.mkdirs();
		} catch (Exception ex) {
			nvkErrorHandler.PrintError(ex);
		}
	}

	/**
	 * Clears the cache directory so that the remaining size is less than the
	 * given size.
	 * 
	 * @param size
	 *            Clear the file cache so that the size is less than that number
	 */
	public static Boolean ClearCacheBySize(int size) {
		// The target is size/1.2 MB. For example, a limit of 60 starts trimming at 50 MB and frees
		// files until the total is back under 50.
		try {
			// Aim for a size somewhat below the given limit
			float sizeF = (float) (size / 1.2);
			File cache = new File(CacheDirectory);
			float currentSize = getCacheDirectorySizeInMB();
			if (currentSize >= sizeF) {
				// How much do we exceed?
				float offset = currentSize - sizeF;
				// Only files whose names match FILES_PREFIX are counted or deleted. Other files in
				// the cache directory are left alone.
				File[] files = cache.listFiles(FILES_FILTER);
				PairDoubleFileLong[] pairs = new PairDoubleFileLong[files.length];
				for (int i = 0; i < files.length; i++)
					pairs[i] = new PairDoubleFileLong(files[i]);
				// Oldest files first
				Arrays.sort(pairs);
				// Files are deleted oldest first, and each file's size is subtracted whether or
				// not its delete succeeded.
				for (int i = 0; i < files.length; i++) {
					pairs[i].f.delete();
					offset -= pairs[i].size;
					// In case we have got sufficient offset we return
					// otherwise we keep releasing place from the cache memory
					if (offset <= 0)
						break;
				}
				return true;
			}
			return true;
		} catch (Exception ex) {
			nvkErrorHandler.PrintError(ex);
			return false;
		}
	}

	public static String getCacheDirectorySizeInMBString() {
		File file = new File(CacheDirectory);
		// 1048576 is the number of bytes in one MB (1024 × 1024). For example, 5242880 bytes is
		// shown as "5.00MB".
		return String.format("%.2f", (getDirectorySize(file) / 1048576.0f)) + "MB";
	}

	public static float getCacheDirectorySizeInMB() {
		File file = new File(CacheDirectory);
		return getDirectorySize(file) / 1048576.0f;
	}

	/**
	 * Delete a directory and all of it's children
	 * 
	 * @param fileOrDirectory
	 *            file or directory to be deleted
	 */
	public static void DeleteDirectory(File fileOrDirectory) {
		try {
			// A directory is emptied before it is deleted, because File.delete fails on a
			// non-empty directory.
			if (fileOrDirectory.isDirectory())
				for (File child : fileOrDirectory.listFiles())
					DeleteDirectory(child);
			fileOrDirectory.delete();
		} catch (Exception ex) {
			nvkErrorHandler.PrintError(ex);
		}
	}

	/**
	 * Returns the size of a directory that matches the FILES_FILTER
	 * 
	 * @param dir
	 *            directory whose total size should be calculated
	 * @return total directory size in bytes
	 */
	private static long getDirectorySize(File dir) {
		try {
			if (dir.exists()) {
				long result = 0;
				// The filter also applies to subdirectories, so a subdirectory and its contents
				// are counted only if its own name matches the prefix.
				File[] fileList = dir.listFiles(FILES_FILTER);
				for (int i = 0; i < fileList.length; i++) {
					// Recursive call if it's a directory
					if (fileList[i].isDirectory()) {
						result += getDirectorySize(fileList[i]);
					} else {
						// Sum the file size in bytes
						result += fileList[i].length();
					}
				}
				return result; // return the file size
			}
		} catch (Exception ex) {
			nvkErrorHandler.PrintError(ex);
		}
		return 0;
	}

	/**
	 * Calculate a unique and ready to use as file identifier for an MD5 hash
	 * 
	 * @param inputed
	 *            value to be converted. It would normally be an url so that it
	 *            is stored as a file
	 * @return the hex MD5 hash of the value, or an empty string on failure
	 */
	public static final String MD5Filename(String inputed) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// Uses the platform default charset, so the same string could hash differently on
			// platforms with different defaults.
			digest.update(inputed.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				// Pads single-digit bytes, for example 0x0a becomes "0a" rather than "a", so the
				// result is always 32 characters.
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();

		} catch (Exception ex) {
			nvkErrorHandler.PrintError(ex);
			return "";
		}
	}

	/**
	 * Checks if a file can be written
	 * 
	 * @param file
	 *            file to be checked
	 * @return true if a file can be written otherwise return false
	 */
	public static boolean FileCanBeWritten(File file) {
		try {
			// Opening in "rw" mode creates the file if it does not exist, so this check can leave
			// an empty file behind.
			new RandomAccessFile(file, "rw").close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Check if an xml file is well formed
	 * 
	 * @param xmlFile
	 *            File to be checked
	 * @return True if xml can be parsed otherwise return false. Nothing should
	 *         be thrown from at any time at the time this method is called.
	 */
	public static boolean isValidXML(File xmlFile) {
		try {
			Xml.parse(new BufferedInputStream(new FileInputStream(xmlFile)), Xml.Encoding.UTF_8, null);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	public static boolean WriteStringToFile(File file, String data) {
		return (WriteStringToFile(file, data, null));
	}

	/**
	 * Writes a string value to a file
	 * 
	 * @param file
	 *            file whose contents should be written
	 * @param data
	 *            data to be written on the file
	 * @return true if the data was written
	 */
	public static boolean WriteStringToFile(File file, String data, String encoding) {
		boolean everythingOK = true;
		OutputStreamWriter outputStreamWriter = null;
		try {
			// With no encoding given, the platform default charset is used. Any existing content
			// is replaced, not appended to.
			if (encoding == null)
				outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file));
			else
				outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file), encoding);
			outputStreamWriter.write(data);
		} catch (Exception ex) {
			nvkErrorHandler.PrintError(ex);
			everythingOK = false;
		} finally {
			if (outputStreamWriter != null)
				try {
					outputStreamWriter.close();
				} catch (Exception ignore) {
				}
		}
		return everythingOK;
	}

	/**
	 * Appends data to the end of an existing file. The method will most likely
	 * fail if the file you are trying to open does not lie inside of the
	 * application files directory
	 * 
	 * @param file
	 *            data are going to be append to this file
	 * @param data
	 *            data to be append to the given file
	 * @return true if append operation was a success otherwise return false
	 */
	public static boolean AppendToFile(File file, String data) {
		boolean answer = false;
		FileOutputStream fOut = null;
		OutputStreamWriter osw = null;
		try {
			// Use the file name if we are dealing with an absolute path
			File real_file = file.toString().contains("/") ? new File(file.toString().split("/")[file.toString().split("/").length - 1]) : file;

			fOut = nvkGeneral.ApplicationContext.openFileOutput(real_file.toString(), Context.MODE_APPEND);
			osw = new OutputStreamWriter(fOut);
			osw.write(data);
			osw.flush();
			answer = true;
		} catch (Exception ex) {
			nvkErrorHandler.PrintError(ex);
		} finally {
			if (osw != null)
				try {
					osw.close();
				} catch (Exception ignore) {
				}
			if (fOut != null)
				try {
					fOut.close();
				} catch (Exception ignore) {
				}
		}
		return answer;
	}

	/**
	 * Load the contents of a ASCII file into a string object
	 * 
	 * @param file
	 *            The file to be loaded
	 * @return A string representation of the file on the fileystem
	 */
	public static String ReadFileContents(File file) {
		BufferedReader r = null;
		try {
			StringBuffer fileData = new StringBuffer(1000);
			r = new BufferedReader(new FileReader(file));
			char[] buf = new char[1024];
			int numRead = 0;
			while ((numRead = r.read(buf)) != -1) {
				String readData = String.valueOf(buf, 0, numRead);
				fileData.append(readData);
				// Reading is done in 1024-character chunks. Any failure returns an empty string,
				// so an empty file and an error look the same.
				buf = new char[1024];
			}
			r.close();
			return fileData.toString();
		} catch (Exception ex) {
			if (r != null)
				try {
					r.close();
				} catch (Exception ignore) {
				}
			return "";
		}
	}

	/**
	 * Reads the contents of the files that are located in directory \assets<br>
	 * <b>Requires the access of Context</b>
	 * 
	 * @param assetName
	 *            File name inside of the assets directory. Small note, cut out
	 *            "\assets\" from the file name as application context add this
	 *            for us
	 * @return contents of the asset file requested. Return an empty string if
	 *         such file is unable to be found
	 */
	public static String ReadAssetFile(String assetName) {
		String text = "";
		try {
			InputStream is = nvkGeneral.ApplicationContext.getAssets().open(assetName);
			// available() is taken as the full asset length, and a single read() call is trusted
			// to fill the buffer.
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			text = new String(buffer);
		} catch (Exception ex) {
		}
		return text;
	}

	/**
	 * Checks if a downloaded file is a "403 Forbidden" page.
	 * 
	 * @param file
	 *            File to be tested
	 * @return true if the file contents are a 403 Forbidden page
	 */
	public static boolean CheckDownloadedFileForForbidden(File file) {
		return ReadFileContents(file).toString().contains("<title>403 Forbidden</title>");
	}

	public static boolean CheckDownloadedFileForForbidden(String filePath) {
 		return ReadFileContents(new File(filePath)).toString().contains("<title>403 Forbidden</title>");
	}

	/**
	 * Saves the serialized state of an Array List of objects. Read
	 * {@link nvkSerializer} as all objects pushed into the {@link ArrayList}
	 * must implement {@link Serializable} interface.
	 * 
	 * @param uniqueIdentifier
	 *            A unique identifier value that would help differentiate
	 *            between different states and is going to be saved.
	 * @param ArrayListOfObjects
	 *            {@link ArrayList} of Objects that implement the
	 *            {@link Serializable} interface to be saved
	 */
	public static void SaveState(String uniqueIdentifier, ArrayList<Object> ArrayListOfObjects) {
		String uniqueIdentifierMD5 = nvkLocalFiles.MD5Filename(uniqueIdentifier);
		// CacheDirectory already ends with "/", so this path contains a double slash, which the
		// file system treats the same as a single one.
		File fileSaved = new File(CacheDirectory + "/" + FILES_PREFIX + uniqueIdentifierMD5);
		if (fileSaved.exists())
			fileSaved.delete();
		if (ArrayListOfObjects != null) {
			// Serialize the data
			String serializedBundle = nvkSerializer.ObjectToString(ArrayListOfObjects);
			// A null serialization leaves no file, because any previous state file was already
			// deleted above.
			if (serializedBundle == null)
				Log.e("nvkLocalFiles.DeleteSavedState", "Bundle data cannot be serialized");
			else
				nvkLocalFiles.WriteStringToFile(fileSaved, serializedBundle);
		}
	}

	/**
	 * Loads the serialized state of an Array List of objects. Read
	 * {@link nvkSerializer} as all objects pushed into the {@link ArrayList}
	 * must implement {@link Serializable} interface.
	 * 
	 * @param uniqueIdentifier
	 *            A unique identifier value that would help differentiate
	 *            between different states and is going to be loaded.
	 * @return A list of objects that has been fetched after a call to this
	 *         method. Deserialize the object to a type you need.
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<Object> LoadState(String uniqueIdentifier) {
		String uniqueIdentifierMD5 = nvkLocalFiles.MD5Filename(uniqueIdentifier);
		ArrayList<Object> ArrayListOfObjects = null;
		String data = "";
		File fileSaved = new File(CacheDirectory + "/" + FILES_PREFIX + uniqueIdentifierMD5);
		if (fileSaved.exists())
			try {
				data = ReadFileContents(fileSaved);
			} catch (Exception ex) {
			}
		// A missing, empty or unreadable file gives a null result instead of an empty list.
		if (!data.trim().equals(""))
			try {
				ArrayListOfObjects = (ArrayList<Object>) nvkSerializer.StringToObject(data);
			} catch (Exception ex) {
				nvkErrorHandler.PrintError(ex);
			}
		// The state file is deleted after every load, so a saved state can be loaded only once.
		if (fileSaved.exists())
			fileSaved.delete();
		return ArrayListOfObjects;
	}

	/**
	 * Copies the contents of a file to another file.
	 * 
	 * @param src
	 *            Source file to be copied
	 * @param dst
	 *            Destination file to end up with the same contents as the
	 *            source file
	 * @return true if copying of the file is successful
	 */
	public static boolean CopyFile(File src, File dst) {
		InputStream in = null;
		OutputStream out = null;
		boolean response = true;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at end of stream; stopping on a result greater than zero also ends
			// the loop on a zero-length read.
			while ((len = in.read(buf)) > 0)
				out.write(buf, 0, len);
		} catch (Exception ex) {
			nvkErrorHandler.PrintError(ex);
			response = false;
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (Exception ignore) {
				}
			if (out != null)
				try {
					out.close();
				} catch (Exception ignore) {
				}
		}
		return response;
	}

	/**
	 * Deletes download files that were not complete and in such case their
	 * suffix ends with {@link nvkLocalFiles#SUFFIX_DOWNLOADING} value
	 * 
	 * @param CacheDirectoryIn
	 *            Delete incomplete downloads from the specified directory. If
	 *            argument is null then it defaults to
	 *            {@link nvkLocalFiles#CacheDirectory}
	 */
	public static void DeleteIncompleteDownloads(File CacheDirectoryIn) {
		try {
			if (CacheDirectoryIn == null)
				CacheDirectoryIn = new File(nvkLocalFiles.CacheDirectory);
			// listFiles returns null if the directory is missing, which reaches the outer catch
			// and is only logged.
			for (File child : CacheDirectoryIn.listFiles(DOWNLOADING_FILES_FILTER)) {
				try {
					child.delete();
				} catch (Exception ignore) {
				}
			}
		} catch (Exception ex) {
			nvkErrorHandler.PrintError(ex);
		}

	}

	// Sizes are in MB so they can be subtracted directly from the MB offset in ClearCacheBySize.
	// Files sort by lastModified in ascending order, which puts the oldest first.
	private static class PairDoubleFileLong implements Comparable<Object> {
		public File f;
		public float size;
		public long lastModified;

		public PairDoubleFileLong(File file) {
			f = file;
			lastModified = file.lastModified();
			size = file.length() / 1048576.0f;
		}

		@Override
		public int compareTo(Object another) {
			long u = ((PairDoubleFileLong) another).lastModified;
			return lastModified < u ? -1 : lastModified == u ? 0 : 1;
		}
	}

}

package gr.cyravio.statics;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.io.File;

public class nvkShare {
	
	//Constants
	public static final String SHARE_TYPE = "type"; //MIME type, default is "text/plain"
	public static final String SHARE_SUBJECT = "subject";
	public static final String SHARE_TEXT = "text";
	public static final String SHARE_EMAIL = "email";
	public static final String SHARE_HTML_TEXT = "html_text";
	public static final String SHARE_SHORTCUT_NAME = "shortcut_name"; //If the application wants to specify a particular name for a data shortcut being shared.
	public static final String SHARE_TITLE = "title";
	public static final String SHARE_VIA = "via";
	public static final String SHARE_PHONE = "phone";
	public static final String SHARE_FILE_RENAME = "file_rename"; //If the application wants to specify a temporary filename for a data to be renamed to.
	public static final String SHARE_FILE = "file";

	/**
	 * Packs its arguments into a Bundle; type, via and shortcut name are not set, so they always
	 * take their defaults, and null arguments are replaced the same way.
	 */
	public static void ShareContent(Activity caller, String title, String subject, String text, String html_text, String email, String phone, String file, String file_rename){
		try{
			Bundle bundle = new Bundle();
			bundle.putString(SHARE_TITLE, title);
			bundle.putString(SHARE_SUBJECT, subject);
			bundle.putString(SHARE_TEXT, text);
			bundle.putString(SHARE_HTML_TEXT, html_text);
			bundle.putString(SHARE_EMAIL, email);
			bundle.putString(SHARE_PHONE, phone);
			bundle.putString(SHARE_FILE, file);
			bundle.putString(SHARE_FILE_RENAME, file_rename);
			ShareContent(caller, bundle);
		}
		catch(Exception e){
			nvkErrorHandler.PrintError(e);
		}
	}
	
	//Default content sharing 
	public static void ShareContent(Activity caller, Bundle parameters){
		try{
			if(parameters == null){
				// A null Bundle gives every default, so subject and text are both the app label.
				parameters = new Bundle();
			}
			
			String share_type = (parameters.getString(SHARE_TYPE)!=null) ? parameters.getString(SHARE_TYPE) : "text/plain";
			
			String app_label = caller.getApplicationInfo().loadLabel(caller.getPackageManager()).toString();
			String share_subject = (parameters.getString(SHARE_SUBJECT)!=null) ? parameters.getString(SHARE_SUBJECT) : app_label;
			String share_text = (parameters.getString(SHARE_TEXT)!=null)  ? parameters.getString(SHARE_TEXT) : app_label;
			String share_email = (parameters.getString(SHARE_EMAIL)!=null)  ? parameters.getString(SHARE_EMAIL) : "";
			String share_html_text = (parameters.getString(SHARE_HTML_TEXT)!=null) ? parameters.getString(SHARE_HTML_TEXT) : "";
			String share_shortcut_name = (parameters.getString(SHARE_SHORTCUT_NAME)!=null) ? parameters.getString(SHARE_SHORTCUT_NAME) : app_label;
			String share_title = (parameters.getString(SHARE_TITLE)!=null) ? parameters.getString(SHARE_TITLE) : "";
			String share_via = (parameters.getString(SHARE_VIA)!=null) ? parameters.getString(SHARE_VIA) : "";
			String share_phone = (parameters.getString(SHARE_PHONE)!=null) ? parameters.getString(SHARE_PHONE) : "";
			String share_file_rename = (parameters.getString(SHARE_FILE_RENAME)!=null) ? parameters.getString(SHARE_FILE_RENAME) : ""; //if there is no temporary name for the destination file, it will have the initial file name with the current timestamp pre-pended
			String share_file = (parameters.getString(SHARE_FILE)!=null) ? parameters.getString(SHARE_FILE) : "";

			//prepare the file attachment if exists
			if(!share_file.equals("")){
				try{
					File file_initial = new File(share_file);
					boolean file_error = false;
					
					// A missing or unreadable file drops the attachment while the rest is still
					// shared.
					if(!file_initial.exists() || !file_initial.canRead()){
						file_error = true;
					}
					
					if(!file_error){
						// External cache is used when available; getExternalCacheDir returns null
						// when it is not, and the internal cache is used instead.
						File temp_dir = new File((caller.getExternalCacheDir() != null) ? caller.getExternalCacheDir() : caller.getCacheDir(), "temp");
						// With no rename, /x/photo.jpg becomes the current millisecond count
						// followed by photo.jpg; with a rename, that value is the whole file name.
						File file_attach = new File(temp_dir, ((share_file_rename.equals("")) ? System.currentTimeMillis() + file_initial.getName() : share_file_rename));
						// The folder is created before the copy so the destination can be written.
						temp_dir.mkdirs();
						nvkLocalFiles.CopyFile(file_initial, file_attach);
						// From here the intent points at the copy, not the original.
						share_file = file_attach.getAbsolutePath();
					}
					else{
						share_file = ""; //so the attachment won't be used
					}
				}
				catch(Exception e){
					nvkErrorHandler.PrintError(e);
					// A failed copy drops the attachment the same way as an unreadable file.
					share_file = ""; 
				}
			}
			
			//prepare intent
			Intent sharing_intent = new Intent(Intent.ACTION_SEND);
			sharing_intent.setType(share_type);
			sharing_intent.putExtra(Intent.EXTRA_SUBJECT, share_subject);
			sharing_intent.putExtra(Intent.EXTRA_TEXT, share_text);
			// The email is put as a single-element array, or an empty array when there is none.
			sharing_intent.putExtra(Intent.EXTRA_EMAIL, share_email.equals("") ? new String[0] : new String[]{share_email});
			// EXTRA_HTML_TEXT is only added on API 16 and above.
			if(Build.VERSION.SDK_INT >= 16){
				sharing_intent.putExtra(Intent.EXTRA_HTML_TEXT, share_html_text);
			}
			sharing_intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, share_shortcut_name);
			sharing_intent.putExtra(Intent.EXTRA_TITLE, share_title);
			sharing_intent.putExtra(Intent.EXTRA_PHONE_NUMBER, share_phone);
			if(!share_file.equals("")){
				// The stream Uri is built from the copy's absolute path.
				sharing_intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + share_file));
			}

			// The chooser title is the via value, empty by default.
			caller.startActivity(Intent.createChooser(sharing_intent, share_via));
		}
		catch(Exception e){
			nvkErrorHandler.PrintError(e);
		}
	}
}

/*
 * Shows the app's top-level category list, built from an XML file cached in the app's files
 * directory. onResume downloads a fresh copy in the background when the cached file is more than
 * 15 minutes old, and the download result comes back through XmlDownloaded; otherwise it parses
 * the cached file directly. parseXML fills the static category list and an adapter, shows any
 * server message or web overlay, and fades out the activity's progress. onPause releases bitmaps,
 * views and references and sets cameFromOnPaused, so the next onResume reattaches the fragment
 * instead of loading again.
 */
package gr.cyravio.pc1.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import gr.cyravio.objects.nvkImageDownloader;
import gr.cyravio.objects.nvkRemote;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.activities.NewMain;
import gr.cyravio.pc1.objects.ApplicationClass;
import gr.cyravio.pc1.parsers.MainScreenContents;
import gr.cyravio.pc1.statics.Breadcrumbs;
import gr.cyravio.pc1.statics.ExtendedFragmentManager;
import gr.cyravio.pc1.statics.GlobalStorage;
import gr.cyravio.pc1.statics.LayoutManager;
import gr.cyravio.pc1.statics.MemoryManagement;
import gr.cyravio.pc1.statics.SwipeMenu;
import gr.cyravio.pc1.structures.Category;
import gr.cyravio.statics.nvkActivities;
import gr.cyravio.statics.nvkDialogs;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkGeneral;
import gr.cyravio.statics.nvkLocalFiles;
import gr.cyravio.views.nvkImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

@SuppressLint("DefaultLocale")
public class MainScreen extends Fragment {

	/**
	 * Set in onCreateView and nulled by MemoryCleanUp, so it is only valid between those two
	 * calls.
	 */
	public File fileMainScreenContents;
	private View view;

	/**
	 * Set by onPause and cleared by onCreateView or the next onResume; it chooses between
	 * reattaching and reloading.
	 */
	private boolean cameFromOnPaused = false;

	// DISPLAY/UI RELATED VARIABLES
	private View fragmentBaseLayout;
	/**
	 * Null after MemoryCleanUp until onCreateView runs again; XmlDownloaded checks for this before
	 * it touches the UI.
	 */
	private NewMain activity;

	// OTHER VARIABLES
	public static boolean FirstTimeRun = true;
	
	private ListView listView;
	private Dialog DownloaderProgressDialog;

	/**
	 * Static, so every instance shares it; onListItemClick reads it by list position, and
	 * MemoryCleanUp clears it.
	 */
	public static ArrayList<Category> categories;
	private CategoryAdapter categoryAdapter;

	/**
	 * Keeps the same list it passes to ArrayAdapter, and getView indexes that list directly.
	 */
	private class CategoryAdapter extends ArrayAdapter<Category> {

		private ArrayList<Category> categoryItems;

		public CategoryAdapter(Context context, int textViewResourceId, ArrayList<Category> categoryItems) {
			super(context, textViewResourceId, categoryItems);
			this.categoryItems = categoryItems;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Rows alternate layouts by position: position 0 uses the even row and position 1
				// the odd row. A fresh row is inflated on every call.
				if (position % 2 == 1) {
					convertView = vi.inflate(R.layout.cat_row_odd, null);
				} else {
					convertView = vi.inflate(R.layout.cat_row_even, null);
				}
				final Category selectedCategoryItem = categoryItems.get(position);
				if (selectedCategoryItem != null) {
					TextView tt = (TextView) convertView.findViewById(R.id.category_title);
					tt.setText(selectedCategoryItem.catName);
				}
				if (selectedCategoryItem != null) {
					ImageView iv = (ImageView) convertView.findViewById(R.id.category_icon);
					// A cat that is not numeric makes parseInt throw, and the outer catch then
					// returns the row with its title set but no icon.
					switch (Integer.parseInt(selectedCategoryItem.cat)) {
					case 200:
						iv.setImageResource(R.drawable.ypologistes);
						break;
					case 210:
						iv.setImageResource(R.drawable.diktyaka);
						break;
					case 220:
						iv.setImageResource(R.drawable.thlepikoinwnies);
						break;
					case 230:
						iv.setImageResource(R.drawable.analwsima);
						break;
					case 240:
						iv.setImageResource(R.drawable.eikona);
						break;
					case 250:
						iv.setImageResource(R.drawable.efarmoges);
						break;
					case 270:
						iv.setImageResource(R.drawable.gadgets);
						break;
					case 280:
						iv.setImageResource(R.drawable.ergaleia);
						break;
					// Codes without a bundled drawable use the item's own image through
					// nvkImageDownloader, or the placeholder when subCatImg is empty.
					default:
						if (!selectedCategoryItem.subCatImg.equals("")) {
							nvkImageDownloader iDownloader = new nvkImageDownloader();
							iDownloader.DownloadImage(iv, selectedCategoryItem.subCatImg);
						} else {
							iv.setImageResource(R.drawable.ico_placeholder);
						}
						break;
					}
				}
			} catch (Exception e) {
			}
			return convertView;
		}

	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		nvkActivities.currentActivity = getActivity();

		// Reset here so that the onResume that follows a fresh view creation loads the data.
		cameFromOnPaused = false;

		activity = (NewMain) getActivity();
		view = inflater.inflate(LayoutManager.getLayoutResource("MainScreen"), container, false);

		fragmentBaseLayout = view;

		listView = (ListView) view.findViewById(R.id.main_list);

		/*
		 * XML Parsing - Loading
		 */
		fileMainScreenContents = new File(nvkLocalFiles.FilesDirectory + "mainscreen.xml");

		// The splash overlay and its progress show only until the first pause, because onPause
		// clears FirstTimeRun for all instances.
		activity.findViewById(R.id.new_front_white_overlay).setVisibility(FirstTimeRun ? View.VISIBLE : View.GONE);
		activity.findViewById(R.id.new_front_splash_progress).setVisibility(FirstTimeRun ? View.VISIBLE : View.GONE);

		Breadcrumbs.UpdateBreadcrumb(getTag(), null, getArguments());

		// RETURN THE STANDARD VIEW
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Registers this as the current fragment before anything else runs.
		ExtendedFragmentManager.currentFragment = this;

		try {
			System.gc();
		} catch (Exception e) {
		}

		if (cameFromOnPaused) {
			cameFromOnPaused = false;
			ExtendedFragmentManager.ReattachFragment(this);
		} else {
			// File.lastModified returns 0 for a missing file, so a first run always downloads. For
			// example, a file written 10 minutes ago gives 600000 ms, which is below 900000, so
			// the cached copy is parsed.
			try {
				/*
				 * XML Parsing - Downloading (cached copy is refreshed after 15 minutes)
				 */
				if (System.currentTimeMillis() - fileMainScreenContents.lastModified() > 1000 * 60 * 15) {
					DownloaderProgressDialog = nvkDialogs.ProgressDialog(getActivity(), R.layout.dialog_loading);
					nvkRemote rm = new nvkRemote();
					// Passes this fragment and the name "XmlDownloaded", which matches the public
					// callback below, along with the target file path.
					rm.DownloadFile_Async(fileMainScreenContents.toString(), "https://www.store.example/android/catsx.php", MainScreen.this, "XmlDownloaded");
				} else {
					parseXML();
				}
			} catch (Exception e) {
			}

		}

	}

	/**
	 * Handles the download result. The error sentinel closes the activity; any other result parses
	 * the freshly written file.
	 */
	public void XmlDownloaded(String result) {
		// After a pause the views are gone; the resumed screen loads the contents again.
		if (activity == null) {
			try {
				DownloaderProgressDialog.dismiss();
			} catch (Exception e) {
			}
			return;
		}
		if (result.equals("#!DOWNLOADER_ERROR!#")) {
			try {
				DownloaderProgressDialog.dismiss();
			} catch (Exception e) {
			}
			activity.finish();
		} else {
			// Parses first and then dismisses the loading dialog, so the dialog stays up while the
			// list is filled.
			parseXML();
			try {
				DownloaderProgressDialog.dismiss();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cleanup runs before the flag is set, so by the time onResume sees cameFromOnPaused,
		// activity, view and the file are already null.
		MemoryCleanUp();
		cameFromOnPaused = true;
		FirstTimeRun = false;
	}

	/**
	 * Parses the downloaded XML file and fills the main screen
	 */
	public void parseXML() {
		// Any exception while opening or parsing the file is logged through nvkErrorHandler, and
		// the screen stays as it was.
		try {
			InputStream XMLFile = new BufferedInputStream(new FileInputStream(fileMainScreenContents));

			MainScreenContents mainscreenContents = new MainScreenContents().parse(XMLFile);
			if (mainscreenContents != null) {
				categories = mainscreenContents.categories;
				GlobalStorage.pushCategories = mainscreenContents.pushCategories;
				// Uses the application context for the adapter; the rows themselves are inflated
				// through the activity in getView.
				categoryAdapter = new CategoryAdapter(ApplicationClass.context, R.layout.cat_row_odd, categories);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> grid, View view, int position, long id) {
						onListItemClick((ListView) grid, view, position, id);

					}
				});
				listView.setAdapter(categoryAdapter);

				view.findViewById(R.id.shadow_over_bottom_bar).setVisibility(View.VISIBLE);

				// A non-empty server message shows either as a blocking update dialog, when
				// requireUpdate is set, or as a long toast.
				if (!mainscreenContents.serverMessage.equals("")) {

					if (mainscreenContents.requireUpdate) {
						new AlertDialog.Builder(activity).setTitle(getString(R.string.app_name))
														 .setMessage(mainscreenContents.serverMessage)
														 .setPositiveButton(activity.getString(R.string.scheme_dialog_ok),
																			new DialogInterface.OnClickListener() {
																				public void onClick(DialogInterface dialog, int whichButton) {
																					dialog.dismiss();

																					try {
																						activity.startActivity(new Intent(Intent.ACTION_VIEW,
																															   Uri.parse("https://play.google.com/store/apps/details?id=gr.cyravio.pc1")));
																					} catch (Exception e) {
																					}
																					;

																					try {
																						// Deleting the cache makes lastModified return 0,
																						// which forces a download on the next start.
																						fileMainScreenContents.delete();
																					} catch (Exception e) {
																					}

																					ApplicationClass.ExitApplication();
																				}

																			}).setCancelable(false).create().show();
					} else {
						Toast.makeText(activity, mainscreenContents.serverMessage, Toast.LENGTH_LONG).show();
					}

				}

				// The key includes the version number, so for version 42 it reads
				// "version_news_42". It defaults to 0 when absent, so a new version shows its news
				// first, and the server's overlay URL is used only when news is not due and it has
				// not already appeared.
				if (!SwipeMenu.WebOverlayFrame.isVisible && activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("version_news_"
																																	   + nvkGeneral.getVersionInt(ApplicationClass.context),
																																   0) == 0) {
					SwipeMenu.ShowWebOverlay("https://www.store.example/android/app_version_news.php", true);
				} else if (!SwipeMenu.WebOverlayFrame.isVisible && !mainscreenContents.webOverlayUrl.equals("") && !SwipeMenu.WebOverlayFrame.Appeared) {
					SwipeMenu.ShowWebOverlay(mainscreenContents.webOverlayUrl, false);
				}

				activity.FadeOutProgress(true);
			} else {
				// A null parse result deletes the cached file, so the next start downloads it
				// again, and the activity is closed.
				try {
					// Δεν δουλεύει το XML File - Διαγραφή
					fileMainScreenContents.delete();
					activity.finish();
				} catch (Exception ex) {
				}
			}
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}

	}

	/**
	 * Uses the static categories list, so it needs parseXML to have run since the last cleanup.
	 * The chosen cat fills the subcategory URL query, the argument and the title passed to the
	 * subcategory fragment.
	 */
	public void onListItemClick(ListView gridview, View view, int position, long id) {

		try {
			final Category selectedCategoryItem = categories.get(position);
			Bundle fragmentData = new Bundle();
			fragmentData.putString("passedPreURL", "https://www.store.example/android/subcatsx.php?cat=" + selectedCategoryItem.cat);
			fragmentData.putString("passedArgument", selectedCategoryItem.cat);
			fragmentData.putString("passedFragmentTitle", selectedCategoryItem.catName);

			ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.SUBCATEGORY, fragmentData, selectedCategoryItem.catName);

		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}

	}

	/**
	 * Recycles the bitmaps under the base layout and in both icon bars, then drops all view and
	 * data references. The references are rebuilt only by onCreateView and parseXML.
	 */
	private void MemoryCleanUp() {

		try {
			MemoryManagement.RecycleDrawables(fragmentBaseLayout);
		} catch (Exception ex) {
		}

		try {
			LinearLayout topScrollLayout = (LinearLayout) fragmentBaseLayout.findViewById(R.id.top_icon_bar_layout);
			for (int i = 0; i < topScrollLayout.getChildCount(); i++) {
				try {
					// Each icon-bar child is expected to be a RelativeLayout whose first child is
					// an nvkImageView holding a BitmapDrawable. A child that does not match is
					// skipped by its own catch, so the loop continues.
					nvkImageView eiv = (nvkImageView) ((RelativeLayout) topScrollLayout.getChildAt(i)).getChildAt(0);
					if (eiv.getDrawable() != null) {
						final BitmapDrawable bd = (BitmapDrawable) eiv.getDrawable();
						bd.getBitmap().recycle();
						eiv.setImageBitmap(null);
					}
				} catch (Exception e) {
				}
			}
			topScrollLayout.removeAllViews();

			LinearLayout bottomScrollLayout = (LinearLayout) fragmentBaseLayout.findViewById(R.id.bottom_icon_bar_layout);
			for (int i = 0; i < bottomScrollLayout.getChildCount(); i++) {
				try {
					nvkImageView eiv = (nvkImageView) ((RelativeLayout) bottomScrollLayout.getChildAt(i)).getChildAt(0);
					if (eiv.getDrawable() != null) {
						final BitmapDrawable bd = (BitmapDrawable) eiv.getDrawable();
						bd.getBitmap().recycle();
						eiv.setImageBitmap(null);
					}
				} catch (Exception e) {
				}
			}
			bottomScrollLayout.removeAllViews();
		} catch (Exception ex) {
		}

		try {
			((ViewGroup) view).removeAllViews();
		} catch (Exception e) {
		}

		activity = null;
		fragmentBaseLayout = null;
		listView = null;
		view = null;

		// Clears the shared static list as well, which affects every instance.
		categories = null;
		fileMainScreenContents = null;
		categoryAdapter = null;

		try {
			System.gc();
		} catch (Exception e) {
		}
	}

	/*
	 * Send Back Key Pressed (Upstream Press)
	 */
	public boolean SendBackKey() {

		// Returns true only when an open web overlay was closed, telling the caller the back press
		// was consumed; otherwise it returns false and the caller handles the back press.
		boolean isResponseHandled = false;

		// Κλείσιμο overlay πληροφοριών αν ανοικτό
		if (SwipeMenu.WebOverlayFrame.isVisible) {
			isResponseHandled = true;
			SwipeMenu.CloseWebOverlay();
		}

		return isResponseHandled;
	}

}

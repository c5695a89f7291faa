/*
 * Fills the main category list from an XML file cached on local storage, downloading a fresh copy
 * from the categories page when the cache is older than fifteen minutes. onResume chooses between
 * downloading and parsing. The download completes asynchronously into XmlDownloaded, which either
 * parses and then dismisses the progress dialog, or closes the activity on a download error.
 * parseXML keeps the categories for click handling, publishes the push categories to
 * GlobalStorage, installs the adapter, and may show a server message, a forced-update dialog or a
 * web overlay. Tapping a row opens a subcategory fragment for that category.
 */
package gr.cyravio.pc1.statics;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import gr.cyravio.objects.nvkImageDownloader;
import gr.cyravio.objects.nvkRemote;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.objects.ApplicationClass;
import gr.cyravio.pc1.parsers.MainScreenContents;
import gr.cyravio.pc1.structures.Category;
import gr.cyravio.statics.nvkDialogs;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkLocalFiles;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class SlidingDrawerMain {
	/**
	 * Set only by a successful parseXML and indexed by onListItemClick. It stays null before that,
	 * so an early click fails inside that method's catch.
	 */
	private ArrayList<Category> categories;
	private ListView listView;
	private Activity activity;
	private File fileMainScreenContents;
	/**
	 * Created only on the download path. The dismiss calls are wrapped in try, so a missing dialog
	 * cannot escape as an exception.
	 */
	private Dialog DownloaderProgressDialog;
	
	public SlidingDrawerMain(Activity activity) {
		this.activity = activity;
		// The activity's content view must already contain R.id.main_list when this runs, or
		// listView is null.
		this.listView = (ListView)activity.findViewById(R.id.main_list);
		
		this.fileMainScreenContents = new File(nvkLocalFiles.FilesDirectory+"mainscreen.xml");		
	}

	public void onResume() {
		try {			
			boolean downloadContents = true;
			// File.lastModified returns 0 for a missing file, so a missing cache gives a huge age
			// and forces a download. A file written 10 minutes earlier is 600000 ms old, within
			// 900000, so the cache is parsed. At 20 minutes it is 1200000 ms old and is downloaded
			// again.
			if (System.currentTimeMillis()-this.fileMainScreenContents.lastModified() <= 900000) downloadContents = false;
				
			if (downloadContents) {
			    DownloaderProgressDialog = nvkDialogs.ProgressDialog(this.activity, R.layout.dialog_loading);
			    nvkRemote remote = new nvkRemote();
			    // The target object and the string "XmlDownloaded" identify the completion
			    // callback, so this literal must stay in step with that method's name.
			    remote.DownloadFile_Async(this.fileMainScreenContents.toString(), RemoteFiles.PAGE_CATEGORIES, this, "XmlDownloaded");
			}
			else parseXML();
		}
		catch (Exception e) {
		}
	}

	public void XmlDownloaded(String result) {
		// On the downloader's error sentinel the activity is closed without parsing. On success
		// the new file is parsed first and the dialog is dismissed afterwards, so the dialog stays
		// up while the list is built.
		if (result.equals("#!DOWNLOADER_ERROR!#")) {
		    try { DownloaderProgressDialog.dismiss(); }
		    catch (Exception e) {}
			activity.finish();
		}
		else { parseXML(); try { DownloaderProgressDialog.dismiss(); } catch (Exception e) {} }
	}
	
	private void parseXML() {
		MainScreenContents mainscreenContents;
		
		try {
			InputStream XMLFile = new BufferedInputStream(new FileInputStream(this.fileMainScreenContents));
			mainscreenContents = new MainScreenContents().parse(XMLFile);
			// A null parse result treats the cache as unusable. Deleting it makes lastModified
			// return 0, so the next onResume downloads again before the activity is finished.
			if (mainscreenContents == null) {
				try { fileMainScreenContents.delete(); activity.finish(); }
				catch (Exception e1) {}
				return;
			}
		
			categories = mainscreenContents.categories;
			// Shared static state that other screens can read once this parse has run.
			GlobalStorage.pushCategories = mainscreenContents.pushCategories;
				
			// The layout id here only satisfies the ArrayAdapter constructor. getView inflates its
			// own odd and even row layouts.
			CategoryAdapter categoryAdapter = new CategoryAdapter(ApplicationClass.context, R.layout.cat_row_odd, categories);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() { @Override public void onItemClick(AdapterView<?> gridview, View view, int position, long id) { onListItemClick((ListView)gridview, view, position, id); } });
			listView.setAdapter(categoryAdapter);
				
			if (!mainscreenContents.serverMessage.equals("")) {
				// A forced update shows a dialog that cannot be cancelled. Its OK button opens the
				// store page, deletes the cache so a later start re-downloads, and exits the
				// application. A non-empty message without the update flag is only shown as a long
				// toast.
				if (mainscreenContents.requireUpdate) {
					new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.app_name)).setMessage(mainscreenContents.serverMessage).setPositiveButton(activity.getString(R.string.scheme_dialog_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(RemoteFiles.PAGE_THIRD_GOOGLE_PLAY_LINK))); }
							catch (Exception e) {}
							try { fileMainScreenContents.delete(); }
							catch (Exception e) {}
							ApplicationClass.ExitApplication();
						}
					}).setCancelable(false).create().show();
				}
				else {
					Toast.makeText(activity, mainscreenContents.serverMessage, Toast.LENGTH_LONG).show();
				}			
			}
		
			// The overlay is shown only when it is not already visible, has a non-empty URL and
			// has not appeared before, so it appears at most once per session of SwipeMenu state.
			if (!SwipeMenu.WebOverlayFrame.isVisible && !mainscreenContents.webOverlayUrl.equals("") && !SwipeMenu.WebOverlayFrame.Appeared) {
				SwipeMenu.ShowWebOverlay(mainscreenContents.webOverlayUrl, false);
			}
		}
		catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}
	}
	
	private void onListItemClick(ListView gridview, View view, int position, long id) {
		try {
			// The position indexes the same list given to the adapter, so rows and categories stay
			// aligned.
			Category selectedCategoryItem = categories.get(position);
			
			Bundle fragmentData = new Bundle();
			fragmentData.putString("passedPreURL", RemoteFiles.PAGE_SUBCATEGORIES + "?cat=" + selectedCategoryItem.cat);
			fragmentData.putString("passedArgument", selectedCategoryItem.cat);
			fragmentData.putString("passedFragmentTitle", selectedCategoryItem.catName);
			
			ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.SUBCATEGORY, fragmentData, selectedCategoryItem.catName);
		}
		catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}
	}
	
	private class CategoryAdapter extends ArrayAdapter<Category> {
		private ArrayList<Category> categoryItems;

		
		public CategoryAdapter(Context context, int textViewResourceId, ArrayList<Category> objects) { 
			super(context, textViewResourceId, objects); 
			this.categoryItems = objects; 
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows alternate layouts by position parity. Position 3 uses cat_row_odd and position
			// 4 uses cat_row_even, and a new view is inflated on every call.
			View v = convertView;
			try {
				LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				if (position%2 == 1) v = vi.inflate(R.layout.cat_row_odd, null);
				else v = vi.inflate(R.layout.cat_row_even, null);
				
				Category selectedCategoryItem = this.categoryItems.get(position);
			
				if (selectedCategoryItem != null) {
                    TextView tt = (TextView) v.findViewById(R.id.category_title);
                    tt.setText(selectedCategoryItem.catName);
                }
				if (selectedCategoryItem != null) {
					ImageView iv = (ImageView) v.findViewById(R.id.category_icon);
					
					// Known numeric category codes map to bundled icons. Any other code downloads
					// subCatImg when it is non-empty or shows the placeholder. A non-numeric code
					// throws NumberFormatException, which the catch absorbs, so the row keeps its
					// title and no icon is set.
					switch (Integer.parseInt(selectedCategoryItem.cat)) {
						case 200: iv.setImageResource(R.drawable.ypologistes); break;
						case 210: iv.setImageResource(R.drawable.diktyaka); break;
						case 220: iv.setImageResource(R.drawable.thlepikoinwnies); break;
						case 230: iv.setImageResource(R.drawable.analwsima); break;
						case 240: iv.setImageResource(R.drawable.eikona); break;
						case 250: iv.setImageResource(R.drawable.efarmoges); break;
						case 270: iv.setImageResource(R.drawable.gadgets); break;
						case 280: iv.setImageResource(R.drawable.ergaleia); break;
						default: 
							if (!selectedCategoryItem.subCatImg.equals("")) {
								nvkImageDownloader oImageDownloader = new nvkImageDownloader();
								oImageDownloader.DownloadImage(iv, selectedCategoryItem.subCatImg);
							}
							else iv.setImageResource(R.drawable.ico_placeholder); 
							break;
					}
				}
			}
			catch (Exception e) {
			}
			
			// If inflation itself failed, v still holds convertView, which may be null.
			return v;
		}
	}
	
}

/*
 * Shows one category's subcategories as image tiles, built from an XML list kept in the cache
 * directory and downloaded again from preURL when it is more than a day old. onAttach reads the
 * arguments. onViewCreated then calls prepareXML, which either downloads in the background and
 * continues in XmlDownloaded, or goes straight to parseXML. parseXML builds one grid per
 * subcategory group on tablets, or a single grid of categories on phones, and then sets the
 * breadcrumb. A tap on a tile opens a deeper subcategory screen or an items list.
 */
package gr.cyravio.pc1.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import gr.cyravio.objects.nvkImageDownloader;
import gr.cyravio.objects.nvkRemote;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.objects.subFragment;
import gr.cyravio.pc1.parsers.SubcategoryParser;
import gr.cyravio.pc1.statics.Breadcrumbs;
import gr.cyravio.pc1.statics.ExtendedFragmentManager;
import gr.cyravio.pc1.statics.LayoutManager;
import gr.cyravio.pc1.structures.Category;
import gr.cyravio.pc1.structures.SubcategoryObject;
import gr.cyravio.statics.nvkDialogs;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkLocalFiles;
import gr.cyravio.statics.nvkMetrics;
import gr.cyravio.statics.nvkStrings;
import gr.cyravio.views.nvkGridView;
import gr.cyravio.views.nvkTextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

public class SubcategoryScreen extends subFragment {
	View view;
	private String thisFragmentTitle;
	Context context;

	public File file;
	/**
	 * cat names the cache file and becomes retainedViewId after parsing, and preURL is the address
	 * the XML is downloaded from.
	 */
	public String cat, preURL, retainedViewId;
	private Dialog DownloaderProgressDialog;
	public boolean retainedViewExists = false;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Cleared before super because this screen sets its own breadcrumb at the end of parseXML,
    	// once the page title is known.
    	updateBreadcrumbsOnCreate = false;
    	super.onCreateView(inflater, container, savedInstanceState);
    	
    	context = getActivity().getApplicationContext();
    	view = inflater.inflate(LayoutManager.getLayoutResource("Subcategory.grid"), container, false);

    	return view;
    }
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	// This runs before super.onViewCreated, and parseXML looks up the grids in the inflated
    	// view. A read or parse failure only prints the stack trace and leaves the screen empty.
    	try { prepareXML(); }
    	catch (Exception e) { e.printStackTrace(); }
		super.onViewCreated(view, savedInstanceState);
    }
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
        	// These arguments are read before onCreateView and onViewCreated, so cat and preURL
        	// are ready when prepareXML builds the cache path. A missing bundle is reported and
        	// leaves them null.
        	final Bundle passedInfo = getArguments();
        	cat = passedInfo.getString("passedArgument");
        	preURL = passedInfo.getString("passedPreURL");
    		thisFragmentTitle = passedInfo.getString("passedFragmentTitle");
        } catch (Exception E) { nvkErrorHandler.PrintError(E); }
    }
	public void prepareXML() throws Exception {
		// The category id fills the ### slot, so cat "12" gives pc1_subcat12.xml.
		file = new File(nvkLocalFiles.CacheDirectory+"pc1_subcat###.xml".replace("###",cat));

		// Re-download the cached XML when it is older than one day
		if ((System.currentTimeMillis()-file.lastModified())>86400000L) {
			// A file that does not exist has lastModified 0, so it passes the age test and is
			// downloaded. 86400000 ms is 24 × 60 × 60 × 1000.
			DownloaderProgressDialog = nvkDialogs.ProgressDialog(getActivity(),R.layout.dialog_loading);
			// This fragment and the name of XmlDownloaded are passed so that the response
			// continues there. The progress dialog stays open until that method runs.
			new nvkRemote().DownloadFile_Async(file.toString(), preURL, this, "XmlDownloaded");
		} else { parseXML(); }
	}
	public void XmlDownloaded(String response) {
		// The sentinel string marks a failed download and leads to the no-network screen. Any
		// other response means the file was written, so it is parsed.
		if (nvkStrings.NullToEmpty(response).equals("#!DOWNLOADER_ERROR!#")) {
			try { DownloaderProgressDialog.dismiss(); } catch (Exception e) { }
			ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.NO_NETWORK, null, null);
		} else {
			try { parseXML(); } catch (Exception e) { }
			try { DownloaderProgressDialog.dismiss(); } catch (Exception e) { }
		}
	}
	public ArrayList<Category> categories, categoriesBundle;
	public void parseXML() throws FileNotFoundException {
		InputStream XMLFile = new BufferedInputStream(new FileInputStream(file));
		SubcategoryParser subcategoryParser = new SubcategoryParser();
		// returnCatItems gives the flat list, and the same parser leaves the grouped subcats, the
		// category id and the page title in its fields for the steps below.
		categories = subcategoryParser.returnCatItems(XMLFile, file);
		ArrayList<SubcategoryObject> subcats = subcategoryParser.subcats;

		if (nvkMetrics.isTablet == true) {
			Resources resources = getResources();
			int iconResourceId = 0;
			// The icon is the drawable named "cat" plus the parser's category id. getIdentifier
			// returns 0 when no such drawable exists, and the app icon is used instead.
			try { iconResourceId = resources.getIdentifier("cat"+subcategoryParser.cat, "drawable", getActivity().getPackageName()); } catch (Exception e) { }
			if (iconResourceId==0) iconResourceId = R.drawable.appicon;
			
			LinearLayout wrapSubcats = (LinearLayout) view.findViewById(R.id.wrap_subcats);
			LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Each group gets its own frame holding a title, the shared icon and a grid of that
			// group's items, stacked in wrap_subcats.
			for (int i=0;i<subcats.size();i++) {
				View frame = vi.inflate(LayoutManager.getLayoutResource("Subcategory.subcats_layout"), null);

				nvkGridView grid = (nvkGridView) frame.findViewById(R.id.gridview);
				nvkTextView title = (nvkTextView) frame.findViewById(R.id.title);
				ImageView image = (ImageView) frame.findViewById(R.id.image);
				
				// Group titles are 1.4 times the default size, times 1.1 more in landscape. A
				// default of 20 px gives 28 px in portrait, and 30.8, cut to 30, in landscape.
				double d = 1.4 * nvkMetrics.TEXT_SIZE_DEFAULT;
				title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (d*(nvkMetrics.isPortrait?1:1.1)));
				title.setText(nvkStrings.convertToUpperNoTones(subcats.get(i).subCatName));

				image.setImageResource(iconResourceId);
				
				grid.style = nvkGridView.STYLE.WRAP_CONTENTS;
				grid.setAdapter(new SubCategoryAdapter(context, R.layout.subcategories_gridtile, subcats.get(i).subcats, grid));		
				grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Each grid passes itself as parent, so the click handler reads the item
						// from that grid's own adapter.
						onGridItemClick((GridView)parent, view, position, id);
					}
				});
				
				// Add
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				wrapSubcats.addView(frame, lp);
			}
		} else {
			GridView gridview = (GridView) getView().findViewById(R.id.common_gridview);
			gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					onGridItemClick((GridView)parent, view, position, id);
				}
			});
			gridview.setAdapter(new SubCategoryAdapter(context, R.layout.subcategories_gridtile, categories, gridview));
		}
		
		retainedViewExists = true;
		retainedViewId = cat;
		// The title passed in the arguments wins, and the parser's page title is used when it is
		// null or empty.
		Breadcrumbs.UpdateBreadcrumb(getTag(), !nvkStrings.NullToEmpty(thisFragmentTitle).equals("")?thisFragmentTitle:subcategoryParser.pageTitle, getArguments());
	}
	/**
	 * On tablets the position is relative to the tapped group's grid, so the item comes from that
	 * grid's adapter; on phones it indexes categories. Dummy items do nothing. An item with no
	 * linkId opens another subcategory screen keyed by subCat; otherwise an items list keyed by
	 * linkId opens.
	 */
	public void onGridItemClick(GridView gridview, View view, int position, long id) {
		Category selectedSubcategoryItem;
		if (nvkMetrics.isTablet == true) selectedSubcategoryItem = (Category)gridview.getAdapter().getItem(position);
		else selectedSubcategoryItem = categories.get(position);
		
		if (selectedSubcategoryItem.isDummy == false ) {
			try {
				Bundle fragmentData = new Bundle();
				if (nvkStrings.NullToEmpty(selectedSubcategoryItem.linkId).equals("")) {
					fragmentData.putString("passedPreURL", "http://www.shop.example/android/subcatsx.php?subcat=" + selectedSubcategoryItem.subCat + "&cat=" + selectedSubcategoryItem.cat);
					fragmentData.putString("passedArgument", selectedSubcategoryItem.subCat);
					fragmentData.putString("passedFragmentTitle", selectedSubcategoryItem.subCatName);
					ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.SUBCATEGORY, fragmentData, selectedSubcategoryItem.subtitle);

				} else {
					fragmentData.putString("passedPreURL", "http://www.shop.example/android/listx.php?subcat=" + selectedSubcategoryItem.linkId + "&cat=" + selectedSubcategoryItem.cat);
					fragmentData.putString("passedArgument", selectedSubcategoryItem.linkId);
					fragmentData.putString("passedFragmentTitle", selectedSubcategoryItem.subCatName);
					ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.ITEMS_LIST, fragmentData, selectedSubcategoryItem.subtitle);
					
				}
			} catch (Exception e) { nvkErrorHandler.PrintError(e); }
		}
	}
	/**
	 * Tiles are inflated from the layout LayoutManager gives for Subcategory.grid_item, not from
	 * the resource id passed to super.
	 */
	private class SubCategoryAdapter extends ArrayAdapter<Category> {
		private ArrayList<Category> categoryItems;
		private int resourceId;
		private LayoutInflater layoutInflater;

		public SubCategoryAdapter(Context context, int nvkTextViewResourceId, ArrayList<Category> categoryItems, GridView theGrid) {
		    super(context, nvkTextViewResourceId, categoryItems);
		    this.categoryItems = categoryItems;
		    resourceId = LayoutManager.getLayoutResource("Subcategory.grid_item");
		    layoutInflater = (LayoutInflater) SubcategoryScreen.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		@Override
		public View getView(int position, View contentView, ViewGroup parent) {
			// A new tile gets a fresh holder whose image and title are looked up once, and a
			// recycled tile brings its holder back through its tag.
			ViewHolder holder;
			if (contentView == null) {
				holder = new ViewHolder();
			} else {
				holder = (ViewHolder) contentView.getTag();
			}
			if (contentView == null) {
				contentView = layoutInflater.inflate(resourceId, parent, false);
				
				holder.viewImage = (ImageView) contentView.findViewById(R.id.griditem_image);
			    holder.viewTitle = (nvkTextView) contentView.findViewById(R.id.griditem_subtitle);
			    
			    contentView.setTag(holder);
			}
			
			try {
			    Category selectedSubcategoryItem = categoryItems.get(position);
			    // Dummy items keep their place in the grid but draw nothing.
			    if (selectedSubcategoryItem.isDummy == true) {
			    	contentView.setVisibility(View.INVISIBLE);
			    	
			    	holder.viewTitle.setVisibility(View.INVISIBLE);
			    	holder.viewImage.setVisibility(View.INVISIBLE);
			    } else {
			    	// Recycled views may have been hidden for a dummy, so visibility is reset
			    	// here, for the tile and for its title and image.
			    	contentView.setVisibility(View.VISIBLE);
			    	holder.viewTitle.setVisibility(View.VISIBLE);
			    	holder.viewImage.setVisibility(View.VISIBLE);
			    	
				    // Tile titles use the default size times 1.1 on tablets and 1.1 again in
				    // landscape, so 20 px gives 24.2, cut to 24, on a landscape tablet.
				    holder.viewTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (nvkMetrics.TEXT_SIZE_DEFAULT*(nvkMetrics.isTablet?1.1:1)*(nvkMetrics.isPortrait?1:1.1)));
				    holder.viewTitle.setText(selectedSubcategoryItem.subCatName);
				    
				    new nvkImageDownloader().DownloadImage(holder.viewImage, selectedSubcategoryItem.subCatImg, false);
			    }
			} catch (Exception e) { nvkErrorHandler.PrintError(e); }
			return contentView;
		}
	}

	private static class ViewHolder {
	    ImageView viewImage;
	    nvkTextView viewTitle;
	}
}

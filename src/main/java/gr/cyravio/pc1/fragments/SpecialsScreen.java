/*
 * Shows one server page as a list: the XML is downloaded into a cache file or reused from it,
 * parsed into rows, and a tap opens the item's details. onCreateView picks the URL and inflates
 * the layout. onViewCreated then calls prepareXML, which either starts an asynchronous download
 * that ends in XmlDownloaded or parses the cached file at once. parseXML sets the adapter, shows
 * the empty view when there are no rows and updates the breadcrumb. onPause tears the views down
 * and onResume reattaches the fragment, so the view is created and loaded again. Subclasses change
 * the page, cache, layout and parsing through the protected hooks.
 */
package gr.cyravio.pc1.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import gr.cyravio.objects.nvkImageDownloader;
import gr.cyravio.objects.nvkRemote;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.objects.subFragment;
import gr.cyravio.pc1.parsers.SpecialsParser;
import gr.cyravio.pc1.statics.Breadcrumbs;
import gr.cyravio.pc1.statics.ExtendedFragmentManager;
import gr.cyravio.pc1.statics.Files;
import gr.cyravio.pc1.statics.GlobalStorage;
import gr.cyravio.pc1.statics.MemoryManagement;
import gr.cyravio.pc1.statics.RemoteFiles;
import gr.cyravio.pc1.structures.Special;
import gr.cyravio.statics.nvkDialogs;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkLocalFiles;
import gr.cyravio.statics.nvkStrings;
import gr.cyravio.views.nvkTextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The e-shop special offer (eshopspecials.php). SpecialsParser returns one Special, shown as a
 * single row; a tap opens its details. CrazyScreen lists its offers the same way, through the
 * page, cache, layout and parse hooks below.
 */
public class SpecialsScreen extends subFragment {
	View view;
	ListView listView;
	private Dialog DownloaderProgressDialog;
	private String preURL, thisFragmentTitle;
	private ArrayList<Special> specials;
	/**
	 * Set by prepareXML and read by parseXML, so parseXML must run after prepareXML has chosen the
	 * cache file.
	 */
	public File file;
	/**
	 * Set only by onPause, so onResume rebuilds the screen once after a pause and not on the first
	 * resume.
	 */
	private boolean cameFromOnPaused = false;

	protected String page() { return RemoteFiles.PAGE_SPECIALS; }
	protected String cacheFile() { return Files.XML_SPECIALS; }
	/** How long the cached XML is kept: one hour. */
	protected long cacheAge() { return GlobalStorage.msecOneHour; }
	protected int layout() { return R.layout.specials_base; }
	protected int listId() { return R.id.specials_list; }
	protected int emptyId() { return R.id.specials_empty; }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Set before super.onCreateView so subFragment skips its breadcrumb update; parseXML
		// updates the breadcrumb once the content is loaded.
		updateBreadcrumbsOnCreate = false;
		super.onCreateView(inflater, container, savedInstanceState);
		cameFromOnPaused = false;

		// The screen is opened without arguments from NewMain; a deep link may pass a preURL/title.
		Bundle passedInfo = getArguments();
		if (passedInfo != null) {
			preURL = passedInfo.getString("passedPreURL");
			thisFragmentTitle = passedInfo.getString("passedFragmentTitle");
		}
		// A null or empty passed URL falls back to page(), so CrazyScreen downloads its own page
		// without arguments.
		if (nvkStrings.NullToEmpty(preURL).equals("")) preURL = page();

		view = inflater.inflate(layout(), container, false);
		listView = (ListView) view.findViewById(listId());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				onListItemClick(position);
			}
		});
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// prepareXML runs here, after onCreateView, because parseXML writes into listView and
		// view.
		prepareXML();
	}

	@Override
	public void onResume() {
		super.onResume();
		// onPause cleared the views, so a resumed screen is rebuilt.
		if (cameFromOnPaused) {
			cameFromOnPaused = false;
			ExtendedFragmentManager.ReattachFragment(this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Each teardown step is caught on its own, so a failure in one still lets the others run
		// and the flag below is still set.
		try { MemoryManagement.RecycleDrawables(view); } catch (Exception e) {}
		try { listView.setAdapter(null); } catch (Exception e) {}
		try { ((ViewGroup) view).removeAllViews(); } catch (Exception e) {}
		listView = null;
		view = null;
		cameFromOnPaused = true;
	}

	public void prepareXML() {
		try {
			file = new File(nvkLocalFiles.CacheDirectory + cacheFile());
			// Re-download the cached XML when it is older than cacheAge()
			if ((System.currentTimeMillis() - file.lastModified()) > cacheAge()) {
				// Dismissed in XmlDownloaded on both success and failure.
				DownloaderProgressDialog = nvkDialogs.ProgressDialog(getActivity(), R.layout.dialog_loading);
				// The downloader calls back the method named "XmlDownloaded" on this fragment.
				new nvkRemote().DownloadFile_Async(file.toString(), preURL, this, "XmlDownloaded");
			} else { parseXML(); }
		} catch (Exception e) { nvkErrorHandler.PrintError(e); }
	}

	public void XmlDownloaded(String response) {
		// The downloader's error marker opens the no-network screen instead of parsing, so an
		// older cached file is not shown.
		if (nvkStrings.NullToEmpty(response).equals("#!DOWNLOADER_ERROR!#")) {
			try { DownloaderProgressDialog.dismiss(); } catch (Exception e) { }
			ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.NO_NETWORK, null, null);
		} else {
			// The dialog is dismissed after parsing, so it stays up until the list is filled.
			parseXML();
			try { DownloaderProgressDialog.dismiss(); } catch (Exception e) { }
		}
	}

	public void parseXML() {
		try {
			// parseItems reads the whole stream before it is closed here.
			InputStream XMLFile = new BufferedInputStream(new FileInputStream(file));
			ArrayAdapter<?> adapter = parseItems(XMLFile);
			try { XMLFile.close(); } catch (Exception e) { }

			listView.setAdapter(adapter);
			// The empty view is visible only when the adapter has no rows, e.g. when the special
			// had no id.
			view.findViewById(emptyId()).setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);

			Breadcrumbs.UpdateBreadcrumb(getTag(), thisFragmentTitle, getArguments());
		} catch (Exception e) { nvkErrorHandler.PrintError(e); }
	}

	/** Parses the downloaded file into the rows shown (only items with an id) and returns their adapter. */
	protected ArrayAdapter<?> parseItems(InputStream XMLFile) {
		// SpecialsParser gives one Special, and it is kept only when it is not null and has an id,
		// so the list has zero or one row.
		Special special = new SpecialsParser().parse(XMLFile);
		specials = new ArrayList<Special>();
		if (special != null && !nvkStrings.NullToEmpty(special.getId()).equals("")) specials.add(special);
		return new SpecialsAdapter(getActivity(), specials);
	}

	/**
	 * CrazyScreen overrides this, because its rows come from its own list; here the position
	 * indexes specials.
	 */
	public void onListItemClick(int position) {
		try {
			Special special = specials.get(position);
			openItem(special.getId(), special.getTitle());
		} catch (Exception e) { nvkErrorHandler.PrintError(e); }
	}

	/** Opens the product's details. */
	protected void openItem(String id, String title) {
		Bundle fragmentData = new Bundle();
		// For id "123" the details screen downloads PAGE_ITEM_DETAILS + "?id=123".
		// ExtendedFragmentManager builds the ITEM tag from these arguments, so the same id and
		// title give the same screen tag.
		fragmentData.putString("passedPreURL", RemoteFiles.PAGE_ITEM_DETAILS + "?id=" + id);
		fragmentData.putString("passedArgument", id);
		fragmentData.putString("passedFragmentTitle", title);
		ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.ITEM, fragmentData, title);
	}

	/** Formats a price text as "599.00€"; an empty or zero price gives "", a non-number is shown as-is. */
	static String formatPrice(String price) {
		try {
			// "599" gives "599.00€" and "0.00" gives "". A null price gives "" before parsing, and
			// "abc" throws NumberFormatException, which returns "abc" unchanged.
			if (nvkStrings.NullToEmpty(price).equals("") || Float.parseFloat(price) == 0) return "";
			return String.format("%.2f", Float.parseFloat(price)) + "€";
		} catch (Exception e) { return price; }
	}

	private class SpecialsAdapter extends ArrayAdapter<Special> {
		private LayoutInflater layoutInflater;

		public SpecialsAdapter(Context context, ArrayList<Special> items) {
			super(context, R.layout.specials_list_item, items);
			layoutInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View contentView, ViewGroup parent) {
			ViewHolder holder;
			if (contentView == null) {
				contentView = layoutInflater.inflate(R.layout.specials_list_item, parent, false);
				holder = new ViewHolder(contentView);
				contentView.setTag(holder);
			} else {
				holder = (ViewHolder) contentView.getTag();
			}

			try {
				Special special = getItem(position);
				// Subcat2 "A" and developer "B" give "A - B"; an empty subcat2 gives just "B",
				// with no separator.
				String subtitle = nvkStrings.NullToEmpty(special.getSubcat2());
				if (!nvkStrings.NullToEmpty(special.getDeveloper()).equals(""))
					subtitle += (subtitle.length() > 0 ? " - " : "") + special.getDeveloper();

				holder.title.setText(nvkStrings.NullToEmpty(special.getTitle()));
				holder.subtitle.setText(subtitle);
				holder.priceOld.setText(formatPrice(special.getPriceOld()));
				holder.price.setText(formatPrice(special.getPrice()));
				// timeleft is read as seconds until the offer ends
				int timeLeft = (special.getTimeLeft() == null) ? 0 : special.getTimeLeft();
				// 5400 seconds gives 1 hour and 30 minutes (5400 / 3600 = 1, 1800 / 60 = 30).
				// Zero, negative or missing values clear the text.
				holder.extra.setText(timeLeft > 0 ? getString(R.string.specials_time_left, timeLeft / 3600, (timeLeft % 3600) / 60) : "");

				// The placeholder is reset first, so a recycled row never shows a stale image.
				holder.image.setImageResource(R.drawable.ico_placeholder);
				if (!nvkStrings.NullToEmpty(special.getImage()).equals(""))
					new nvkImageDownloader().DownloadImage(holder.image, special.getImage(), false);
			} catch (Exception e) { nvkErrorHandler.PrintError(e); }
			return contentView;
		}
	}

	/** Views of one specials_list_item row; CrazyScreen uses the same row layout. */
	static class ViewHolder {
		ImageView image;
		nvkTextView title, subtitle, priceOld, price, extra;

		ViewHolder(View row) {
			image = (ImageView) row.findViewById(R.id.specials_item_image);
			title = (nvkTextView) row.findViewById(R.id.specials_item_title);
			subtitle = (nvkTextView) row.findViewById(R.id.specials_item_subtitle);
			priceOld = (nvkTextView) row.findViewById(R.id.specials_item_price_old);
			price = (nvkTextView) row.findViewById(R.id.specials_item_price);
			extra = (nvkTextView) row.findViewById(R.id.specials_item_extra);
			// The strike-through is set once when the holder is built; recycled rows keep it.
			priceOld.setPaintFlags(priceOld.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		}
	}
}

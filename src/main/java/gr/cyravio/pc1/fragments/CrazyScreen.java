package gr.cyravio.pc1.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import gr.cyravio.objects.nvkImageDownloader;
import gr.cyravio.objects.nvkRemote;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.objects.subFragment;
import gr.cyravio.pc1.parsers.CrazyParser;
import gr.cyravio.pc1.statics.Breadcrumbs;
import gr.cyravio.pc1.statics.ExtendedFragmentManager;
import gr.cyravio.pc1.statics.Files;
import gr.cyravio.pc1.statics.GlobalStorage;
import gr.cyravio.pc1.statics.MemoryManagement;
import gr.cyravio.pc1.statics.RemoteFiles;
import gr.cyravio.pc1.structures.CrazyItem;
import gr.cyravio.pc1.structures.CrazyStuff;
import gr.cyravio.statics.nvkDialogs;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkLocalFiles;
import gr.cyravio.statics.nvkStrings;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The Crazy Sundays offers (crazysundays.php), one row per CrazyItem; a tap opens its details.
 */
public class CrazyScreen extends subFragment {
	View view;
	ListView listView;
	private Dialog DownloaderProgressDialog;
	private String preURL, thisFragmentTitle;
	private ArrayList<CrazyItem> crazyItems;
	public File file;
	private boolean cameFromOnPaused = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		updateBreadcrumbsOnCreate = false;
		super.onCreateView(inflater, container, savedInstanceState);
		cameFromOnPaused = false;

		// The screen is opened without arguments from NewMain; a deep link may pass a preURL/title.
		Bundle passedInfo = getArguments();
		if (passedInfo != null) {
			preURL = passedInfo.getString("passedPreURL");
			thisFragmentTitle = passedInfo.getString("passedFragmentTitle");
		}
		if (nvkStrings.NullToEmpty(preURL).equals("")) preURL = RemoteFiles.PAGE_CRAZY_SUNDAYS;

		view = inflater.inflate(R.layout.crazy_base, container, false);
		listView = (ListView) view.findViewById(R.id.crazy_list);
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
		try { MemoryManagement.RecycleDrawables(view); } catch (Exception e) {}
		try { listView.setAdapter(null); } catch (Exception e) {}
		try { ((ViewGroup) view).removeAllViews(); } catch (Exception e) {}
		listView = null;
		view = null;
		crazyItems = null;
		cameFromOnPaused = true;
	}

	public void prepareXML() {
		try {
			file = new File(nvkLocalFiles.CacheDirectory + Files.XML_CRAZY_SUNDAYS);
			// Re-download the cached XML when it is older than GlobalStorage.lastModified_CrazyScreen
			if ((System.currentTimeMillis() - file.lastModified()) > GlobalStorage.lastModified_CrazyScreen) {
				DownloaderProgressDialog = nvkDialogs.ProgressDialog(getActivity(), R.layout.dialog_loading);
				// The downloader calls back the method named "XmlDownloaded" on this fragment.
				new nvkRemote().DownloadFile_Async(file.toString(), preURL, this, "XmlDownloaded");
			} else { parseXML(); }
		} catch (Exception e) { nvkErrorHandler.PrintError(e); }
	}

	public void XmlDownloaded(String response) {
		if (nvkStrings.NullToEmpty(response).equals("#!DOWNLOADER_ERROR!#")) {
			try { DownloaderProgressDialog.dismiss(); } catch (Exception e) { }
			ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.NO_NETWORK, null, null);
		} else {
			parseXML();
			try { DownloaderProgressDialog.dismiss(); } catch (Exception e) { }
		}
	}

	public void parseXML() {
		try {
			InputStream XMLFile = new BufferedInputStream(new FileInputStream(file));
			CrazyStuff crazyStuff = new CrazyParser().returnCrazyStuff(XMLFile);
			try { XMLFile.close(); } catch (Exception e) { }

			// The parser's list starts with a blank item; only items with an id are shown.
			crazyItems = new ArrayList<CrazyItem>();
			for (CrazyItem item : crazyStuff)
				if (!nvkStrings.NullToEmpty(item.getId()).equals("")) crazyItems.add(item);

			listView.setAdapter(new CrazyAdapter(getActivity(), crazyItems));
			view.findViewById(R.id.crazy_empty).setVisibility(crazyItems.isEmpty() ? View.VISIBLE : View.GONE);

			Breadcrumbs.UpdateBreadcrumb(getTag(), thisFragmentTitle, getArguments());
		} catch (Exception e) { nvkErrorHandler.PrintError(e); }
	}

	public void onListItemClick(int position) {
		try {
			CrazyItem item = crazyItems.get(position);
			Bundle fragmentData = new Bundle();
			fragmentData.putString("passedPreURL", RemoteFiles.PAGE_ITEM_DETAILS + "?id=" + item.getId());
			fragmentData.putString("passedArgument", item.getId());
			fragmentData.putString("passedFragmentTitle", item.getTitle());
			ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.ITEM, fragmentData, item.getTitle());
		} catch (Exception e) { nvkErrorHandler.PrintError(e); }
	}

	/** Formats a price as "599.00€"; a missing or zero price gives "". */
	static String formatPrice(Float price) {
		if (price == null || price == 0) return "";
		return String.format("%.2f", price) + "€";
	}

	private class CrazyAdapter extends ArrayAdapter<CrazyItem> {
		private LayoutInflater layoutInflater;

		public CrazyAdapter(Context context, ArrayList<CrazyItem> items) {
			super(context, R.layout.specials_list_item, items);
			layoutInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View contentView, ViewGroup parent) {
			SpecialsScreen.ViewHolder holder;
			if (contentView == null) {
				contentView = layoutInflater.inflate(R.layout.specials_list_item, parent, false);
				holder = new SpecialsScreen.ViewHolder(contentView);
				contentView.setTag(holder);
			} else {
				holder = (SpecialsScreen.ViewHolder) contentView.getTag();
			}

			try {
				CrazyItem item = getItem(position);
				// The crazy price is the offer; the normal price is struck through next to it
				// (price_old when there is no crazy price).
				boolean hasCrazyPrice = item.getPriceCrazy() != null && item.getPriceCrazy() != 0;
				holder.title.setText(nvkStrings.NullToEmpty(item.getTitle()));
				holder.subtitle.setText("");
				holder.priceOld.setText(formatPrice(hasCrazyPrice ? item.getPrice() : item.getPriceOld()));
				holder.price.setText(formatPrice(hasCrazyPrice ? item.getPriceCrazy() : item.getPrice()));
				holder.extra.setText(nvkStrings.NullToEmpty(item.getAvailability()).equals("") ? "" : getString(R.string.crazy_availability, item.getAvailability()));

				holder.image.setImageResource(R.drawable.ico_placeholder);
				if (!nvkStrings.NullToEmpty(item.getOfferImage()).equals(""))
					new nvkImageDownloader().DownloadImage(holder.image, item.getOfferImage(), false);
			} catch (Exception e) { nvkErrorHandler.PrintError(e); }
			return contentView;
		}
	}
}

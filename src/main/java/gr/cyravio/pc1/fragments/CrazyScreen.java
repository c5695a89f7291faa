/*
 * Lists the Crazy Sundays offers by plugging its own page, cache file, cache age, layouts and
 * parser into SpecialsScreen, which downloads or reuses the cached XML and then calls parseItems.
 * parseItems stores the kept items in crazyItems, and the same list backs the adapter and is
 * indexed by onListItemClick, so a tapped position always maps to the row shown. Rows reuse the
 * SpecialsScreen.ViewHolder and row layout, and taps go through the inherited openItem.
 */
package gr.cyravio.pc1.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import gr.cyravio.objects.nvkImageDownloader;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.parsers.CrazyParser;
import gr.cyravio.pc1.statics.Files;
import gr.cyravio.pc1.statics.GlobalStorage;
import gr.cyravio.pc1.statics.RemoteFiles;
import gr.cyravio.pc1.structures.CrazyItem;
import gr.cyravio.pc1.structures.CrazyStuff;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkStrings;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * The Crazy Sundays offers (crazysundays.php), one row per CrazyItem; a tap opens its details.
 */
public class CrazyScreen extends SpecialsScreen {
	private ArrayList<CrazyItem> crazyItems;

	@Override
	protected String page() { return RemoteFiles.PAGE_CRAZY_SUNDAYS; }
	@Override
	protected String cacheFile() { return Files.XML_CRAZY_SUNDAYS; }
	/**
	 * prepareXML downloads the cached XML again once its age in milliseconds is greater than this
	 * value.
	 */
	@Override
	protected long cacheAge() { return GlobalStorage.lastModified_CrazyScreen; }
	@Override
	protected int layout() { return R.layout.crazy_base; }
	@Override
	protected int listId() { return R.id.crazy_list; }
	@Override
	protected int emptyId() { return R.id.crazy_empty; }

	@Override
	protected ArrayAdapter<?> parseItems(InputStream XMLFile) {
		CrazyStuff crazyStuff = new CrazyParser().returnCrazyStuff(XMLFile);
		// The parser's list starts with a blank item; only items with an id are shown.
		crazyItems = new ArrayList<CrazyItem>();
		// NullToEmpty turns a null id into "", so items with a null or empty id are both skipped;
		// kept items stay in the order CrazyStuff yields them.
		for (CrazyItem item : crazyStuff)
			if (!nvkStrings.NullToEmpty(item.getId()).equals("")) crazyItems.add(item);
		return new CrazyAdapter(getActivity(), crazyItems);
	}

	@Override
	public void onListItemClick(int position) {
		try {
			// A position outside crazyItems throws, and the exception is only logged, so nothing
			// opens.
			CrazyItem item = crazyItems.get(position);
			openItem(item.getId(), item.getTitle());
		} catch (Exception e) { nvkErrorHandler.PrintError(e); }
	}

	/** Formats a price as "599.00€"; a missing or zero price gives "". */
	static String formatPrice(Float price) {
		// Both null and 0 give "", so the row shows no price; 599f gives "599.00€". String.format
		// uses the default locale, which picks the decimal separator.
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
			// Rows are recycled: the holder is built and stored as the tag only when a row is
			// inflated, and a reused row gets it back from the tag.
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
				// With a crazy price of 80 and a price of 100, the struck-through text is
				// "100.00€" and the offer is "80.00€". Without a crazy price, price_old is struck
				// through and price is the offer.
				holder.priceOld.setText(formatPrice(hasCrazyPrice ? item.getPrice() : item.getPriceOld()));
				holder.price.setText(formatPrice(hasCrazyPrice ? item.getPriceCrazy() : item.getPrice()));
				// The availability text is cleared when missing, so a recycled row does not keep
				// the previous item's text.
				holder.extra.setText(nvkStrings.NullToEmpty(item.getAvailability()).equals("") ? "" : getString(R.string.crazy_availability, item.getAvailability()));

				// The placeholder is set first, so a recycled row never shows the previous item's
				// picture while the download runs or when there is no image.
				holder.image.setImageResource(R.drawable.ico_placeholder);
				if (!nvkStrings.NullToEmpty(item.getOfferImage()).equals(""))
					new nvkImageDownloader().DownloadImage(holder.image, item.getOfferImage(), false);
			} catch (Exception e) { nvkErrorHandler.PrintError(e); }
			return contentView;
		}
	}
}

/*
 * Keeps a newest-first list of visited screens, stores it in the "history" shared preferences as
 * numbered tag/title/bundle slots, and shows it as a list where tapping a row reopens that screen.
 * LoadHistoryData fills the static historyList from the preferences, and AddHistoryItem puts an
 * entry at the front, drops duplicates and blank slots, trims the list and writes every slot back.
 * The fragment copies historyList into historyDisplayList, filtered by showingItems, and the
 * adapter reads that copy by position, so the copy must be rebuilt before the adapter is notified.
 * Both lists and the filter flag are static, so they outlive any single fragment instance.
 */
package gr.cyravio.pc1.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import gr.cyravio.pc1.R;
import gr.cyravio.pc1.objects.Analytics;
import gr.cyravio.pc1.objects.ApplicationClass;
import gr.cyravio.pc1.objects.subFragment;
import gr.cyravio.pc1.statics.Compatibility;
import gr.cyravio.pc1.statics.ExtendedFragmentManager;
import gr.cyravio.pc1.structures.BreadcrumbItem;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkMedia;
import gr.cyravio.statics.nvkStrings;
import gr.cyravio.views.nvkTextView;

import java.util.ArrayList;

/**
 * 
 * GUI>History fragment
 * It is used for showing the history entries.
 * <br><br>
 * These can originate from one of the static methods {@link LoadHistoryData} and {@link AddHistoryItem}.
 *
 * @see subFragment
 * 
 */

public class HistoryFragment extends subFragment {
	private View viewBase; // Base view of the object
	private Activity activity; // Activity of the fragment

	/**
	 * Created once in onResume and bound to historyDisplayList, so that list is only ever cleared
	 * and refilled in place, never reassigned.
	 */
	private HistoryAdapter historyAdapter; // The history adapter
	/*
	 * Holds the items to be displayed on the screen.<br>
	 * It is either basically identical to {@link historyList}, or it contains
	 * only item fragments.
	 */
	private static ArrayList<BreadcrumbItem> historyDisplayList = new ArrayList<BreadcrumbItem>();
	/*
	 * Holds the items, which will be initially loaded from the shared
	 * preferences, and appended with entries added by the {@link
	 * AddHistoryItem} method.
	 */
	private static ArrayList<BreadcrumbItem> historyList = new ArrayList<BreadcrumbItem>();

	// Default min-max values for all type of entries.
	public final static int MIN_HISTORY_ENTRIES = 5;
	public final static int MAX_HISTORY_ENTRIES = 50;
	public final static int DEFAULT_HISTORY_ENTRIES = 30;
	/**
	 * Number of preference slots that LoadHistoryData reads and AddHistoryItem writes, and also
	 * the cap on the size of historyList.
	 */
	public static int HISTORY_ENTRIES = DEFAULT_HISTORY_ENTRIES;

	// Defines whether the list should display only item fragments, or everything.
	public static boolean showingItems = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		updateBreadcrumbsOnCreate = false;
		super.onCreateView(inflater, container, savedInstanceState);
		activity = getActivity();
		viewBase = inflater.inflate(gr.cyravio.pc1.R.layout.history_base, container, false);

		ManageViews();

		return viewBase;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Entries may have been added through AddHistoryItem while the fragment was away, so the
		// display list is rebuilt before the adapter is created or notified.
		FillDisplayList();

		try {
			if (historyAdapter == null)
				historyAdapter = new HistoryAdapter(ApplicationClass.context, gr.cyravio.pc1.R.layout.history_list_item, historyDisplayList);
		} catch (Exception ex) {
			nvkErrorHandler.PrintError(ex);
		}

		try {
			// The list is found through the activity, and the null check keeps an already attached
			// adapter from being replaced on every resume.
			ListView viewList = (ListView) activity.findViewById(gr.cyravio.pc1.R.id.history_list);
			if (viewList.getAdapter() == null)
				viewList.setAdapter(historyAdapter);

			FixButtonsAppearance();
			UpdateList();
		} catch (Exception ex) {
			nvkErrorHandler.PrintError(ex);
		}
		try {
			System.gc();
		} catch (Exception ex) {
		}
	}

	/**
	 * Each filter button sets showingItems and then restyles, refilters and notifies in the same
	 * order as onResume, so the adapter never sees a stale display list.
	 */
	private void ManageViews() {
		// Manage history div buttons
		viewBase.findViewById(gr.cyravio.pc1.R.id.history_view_all).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					showingItems = false;
					FixButtonsAppearance();
					FillDisplayList();
					UpdateList();
				} catch (Exception ex) {
					nvkErrorHandler.PrintError(ex);
				}
			}
		});
		viewBase.findViewById(gr.cyravio.pc1.R.id.history_view_items).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					showingItems = true;
					FixButtonsAppearance();
					FillDisplayList();
					UpdateList();
				} catch (Exception ex) {
					nvkErrorHandler.PrintError(ex);
				}
			}
		});
		FixButtonsAppearance();

		viewBase.findViewById(gr.cyravio.pc1.R.id.history_clear).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// Clearing empties both lists and the whole preferences file; after that,
					// LoadHistoryData reads "" for every slot and builds HISTORY_ENTRIES blank
					// items.
					historyDisplayList.clear();
					historyList.clear();
					ApplicationClass.context.getSharedPreferences("history", 0).edit().clear().commit();
					UpdateList();
				} catch (Exception ex) {
					nvkErrorHandler.PrintError(ex);
				}
			}
		});
	}

	private void FillDisplayList() {
		historyDisplayList.clear();

		for (int i = 0; i < historyList.size(); i++) {
			// In items mode only entries whose raw tag maps to an ITEM fragment are kept;
			// otherwise all entries are copied. The newest-first order is kept either way.
			if ((!showingItems) || (showingItems && (ExtendedFragmentManager.getFragmentByTag(historyList.get(i).tag) == ExtendedFragmentManager.FRAGMENT.ITEM)))
				historyDisplayList.add(historyList.get(i));
		}
	}

	private void FixButtonsAppearance() {
		try {
			// The active filter gets the normal drawable and the other one button_disabled; for
			// example, with showingItems false the view-all button looks normal and the items
			// button looks disabled.
			Compatibility.setBackground(viewBase.findViewById(gr.cyravio.pc1.R.id.history_view_all), getResources().getDrawable(showingItems ? gr.cyravio.pc1.R.drawable.button_disabled : gr.cyravio.pc1.R.drawable.button));
			Compatibility.setBackground(viewBase.findViewById(gr.cyravio.pc1.R.id.history_view_items), getResources().getDrawable(!showingItems ? gr.cyravio.pc1.R.drawable.button_disabled : gr.cyravio.pc1.R.drawable.button));
		} catch (Exception ex) {
			nvkErrorHandler.PrintError(ex);
		}
	}

	/**
	 * 
	 * This is the view holder, for the {@link historyAdapter}.
	 * 
	 * 
	 */
	private static class ViewHolder {
		nvkTextView viewText;
		ImageView viewImage;
	}

	/**
	 * 
	 * This is the adapter responsible to display all history items.
	 * 
	 * 
	 */
	private class HistoryAdapter extends ArrayAdapter<BreadcrumbItem> {
		private LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		public HistoryAdapter(Context context, int nvkTextViewResourceId, ArrayList<BreadcrumbItem> items) {
			super(context, nvkTextViewResourceId, items);
		}

		@Override
		public View getView(int position, View contentView, ViewGroup parent) {
			// A recycled row carries its holder in its tag, so findViewById runs only when a new
			// row is inflated.
			ViewHolder holder;
			if (contentView == null)
				holder = new ViewHolder();
			else
				holder = (ViewHolder) contentView.getTag();

			if (contentView == null) {
				contentView = layoutInflater.inflate(gr.cyravio.pc1.R.layout.history_list_item, parent, false);
				holder.viewText = (nvkTextView) contentView.findViewById(gr.cyravio.pc1.R.id.history_item_title);
				holder.viewImage = (ImageView) contentView.findViewById(gr.cyravio.pc1.R.id.history_item_image);
				contentView.setTag(holder);
			}

			final BreadcrumbItem curItem = historyDisplayList.get(position);

			// Icon, title and dynamic-screen lookups use the normalized tag, while the click
			// listener below passes the raw tag on to getFragmentByTag.
			String itemTag = ExtendedFragmentManager.fixFragmentTag(curItem.tag);

			holder.viewImage.setImageResource(ExtendedFragmentManager.GetFragmentResourceImageIdByTag(itemTag));
			String itemScreen = ExtendedFragmentManager.GetFragmentTitleByTag(itemTag, true);
			// Only dynamic screens with a non-empty stored title show that title. For example,
			// screen "Products" with title "Shoes" gives "<strong>Products:</strong> Shoes", while
			// a static screen gives "<strong>Products</strong> " with no colon.
			String itemSpecific = (ExtendedFragmentManager.isDynamicFragmentByTag(itemTag) && (nvkStrings.NullToEmpty(curItem.title).length() > 0)) ? curItem.title : "";

			String finalText = "<strong>" + itemScreen + (itemSpecific.length() > 0 ? ":" : "") + "</strong> " + itemSpecific;

			holder.viewText.setText(finalText);

			// The listener is set again on every bind because a recycled row now shows a different
			// curItem.
			contentView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View clickedRow) {

					nvkMedia.visualizeClickEvent(clickedRow);
					ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.getFragmentByTag(curItem.tag), curItem.bundle, curItem.title);
				}
			});

			return contentView;
		}
	}

	/**
	 * 
	 * Updates the adapter, to have the new data displayed.
	 * 
	 */
	private void UpdateList() {
		historyAdapter.notifyDataSetChanged();
	}

	/**
	 * 
	 * Loads the history data from the preferences.
	 * 
	 */
	public static void LoadHistoryData() {
		try {
			// Always adds exactly HISTORY_ENTRIES items, one per slot, and empty slots become
			// blank items with a null bundle. An exception partway through leaves only the items
			// read so far.
			historyList.clear();

			SharedPreferences spHistory = ApplicationClass.context.getSharedPreferences("history", 0);

			for (int i = 0; i < HISTORY_ENTRIES; i++) {
				String bundleTag = spHistory.getString("item_" + String.valueOf(i + 1) + "_tag", "");
				String bundleTitle = spHistory.getString("item_" + String.valueOf(i + 1) + "_title", "");
				String bundleString = spHistory.getString("item_" + String.valueOf(i + 1) + "_bundle", "");

				Bundle bundle = null;

				if (bundleString.length() > 0) {
					// Rebuilds the Bundle from the toString() text that AddHistoryItem stored, by
					// stripping the wrapper and splitting on ", " and "=". For example,
					// "Bundle[{id=7, filters=true}]" gives id as the string "7" and filters as the
					// boolean true; every key not in the three-name list below comes back as a
					// String.
					String[] arrPairs = bundleString.replace("Bundle[{", "").replace("}]", "").split(", ");

					for (int a = 0; a < arrPairs.length; a++) {
						String[] arrKeyValues = arrPairs[a].split("=");

						// Pieces without "=" are skipped, and the bundle stays null when no piece
						// parses.
						if (arrKeyValues.length >= 2) {
							// Values containing '=' were split apart, so join them back
							if (arrKeyValues.length > 2)
								for (int t = 2; t < arrKeyValues.length; t++)
									arrKeyValues[1] = arrKeyValues[1] + "=" + arrKeyValues[t];

							if (bundle == null)
								bundle = new Bundle();

							if (arrKeyValues[0].equalsIgnoreCase("filters") || arrKeyValues[0].equalsIgnoreCase("hasFilters") || arrKeyValues[0].equalsIgnoreCase("passedShowFiltersOnLoad"))
								bundle.putBoolean(arrKeyValues[0], Boolean.parseBoolean(arrKeyValues[1]));
							else
								bundle.putString(arrKeyValues[0], arrKeyValues[1]);
						}

					}
				}

				historyList.add(new BreadcrumbItem(bundleTag, bundleTitle, bundle));
			}
		} catch (Exception ex) {
			nvkErrorHandler.PrintError(ex);
		}
	}

	/**
	 * 
	 * Adds a new History item.
	 * 
	 * @param passedBreadcrumb
	 *            - The BreadcrumbItem object consisting of the parameters required to spawn a new fragment
	 */
	public static void AddHistoryItem(BreadcrumbItem passedBreadcrumb) {
		try {
			// Bundles are compared by their toString() text, and a null bundle counts as "".
			String passedStringBundle = passedBreadcrumb.bundle == null ? "" : nvkStrings.NullToEmpty(passedBreadcrumb.bundle.toString());
			String passedFixedTag = ExtendedFragmentManager.fixFragmentTag(passedBreadcrumb.tag);

			// The checkout screen is never recorded in history and never sent to analytics.
			if (passedFixedTag.equals("checkout"))
				return;

			// Drops the blank items that LoadHistoryData makes for empty slots. Walking backwards
			// keeps each removal from shifting indices that have not been checked yet.
			for (int i = historyList.size() - 1; i >= 0; i--)
				if ((historyList.get(i).tag.length() == 0) && (historyList.get(i).title.length() == 0) && (historyList.get(i).bundle == null))
					historyList.remove(i);

			// Static screens are treated as duplicates by tag alone, and dynamic screens by tag
			// plus bundle text, so the same dynamic screen opened with different arguments keeps
			// separate entries.
			for (int i = historyList.size() - 1; i >= 0; i--) {
				String itemFixedTag = ExtendedFragmentManager.fixFragmentTag(historyList.get(i).tag);
				String itemStringBundle = historyList.get(i).bundle == null ? "" : nvkStrings.NullToEmpty(historyList.get(i).bundle.toString());

				if (!ExtendedFragmentManager.isDynamicFragmentByTag(itemFixedTag)) {
					if (passedFixedTag.equals(itemFixedTag))
						historyList.remove(i);
				} else
				// dynamic
				if (passedFixedTag.equals(itemFixedTag) && passedStringBundle.equals(itemStringBundle))
					historyList.remove(i);
			}

			/*
			 * Adds the element
			 */
			historyList.add(0, passedBreadcrumb);

			/*
			 * Removes the last element if overflowing
			 */
			while (historyList.size() > HISTORY_ENTRIES)
				historyList.remove(HISTORY_ENTRIES);

			SharedPreferences spHistory = ApplicationClass.context.getSharedPreferences("history", 0);
			spHistory.edit().clear();
			// Every slot from 1 to HISTORY_ENTRIES is written, and slots past the end of the list
			// get empty strings so older stored entries are overwritten. For example, with 3
			// entries and 30 slots, slots 4 to 30 are blank. Each slot is committed on its own.
			for (int i = 0; i < HISTORY_ENTRIES; i++) {
				String bundleTag = "";
				String bundleTitle = "";
				String bundleString = "";

				if (i < historyList.size()) {
					bundleTag = historyList.get(i).tag;
					bundleTitle = historyList.get(i).title;
					bundleString = historyList.get(i).bundle == null ? "" : historyList.get(i).bundle.toString();
				}

				spHistory.edit().putString("item_" + String.valueOf(i + 1) + "_tag", bundleTag).putString("item_" + String.valueOf(i + 1) + "_title", bundleTitle).putString("item_" + String.valueOf(i + 1) + "_bundle", bundleString).commit();
			}

			// The analytics screen name is the title when it is non-empty, and the raw tag
			// otherwise.
			String s = nvkStrings.NullToEmpty(passedBreadcrumb.title).length() > 0 ? nvkStrings.NullToEmpty(passedBreadcrumb.title) : nvkStrings.NullToEmpty(passedBreadcrumb.tag);
			new Analytics().SendScreenView(null, s);

		} catch (Exception ex) {
			nvkErrorHandler.PrintError(ex);
		}
	}
}

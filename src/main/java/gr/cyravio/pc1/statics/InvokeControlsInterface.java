/*
 * Sets process-wide static settings for the networking, image-download, local-file and metrics
 * helpers, then maintains the extra POST parameters that nvkRemote sends. SetInitialValues calls
 * ImportExtraPostParams, which merges parameter changes, saves the non-offer parameters to the
 * "settings" preferences and re-adds the surviving offers under the "offer" key. FixOfferUrlParams
 * owns the "offer_code" and "offer_date" preferences, two comma-separated lists matched by index.
 * SetInitialValues also installs a runnable that measures a list row's height once per
 * orientation.
 */
package gr.cyravio.pc1.statics;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

import gr.cyravio.objects.nvkImageDownloader;
import gr.cyravio.objects.nvkRemote;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.objects.ApplicationClass;
import gr.cyravio.statics.nvkActivities;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkLocalFiles;
import gr.cyravio.statics.nvkMetrics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class InvokeControlsInterface {
	
	public static void SetInitialValues() {
		nvkErrorHandler.ERROR_URL = "http://www.appvendor.example/android/errors.php"; 
		
		nvkRemote.CONNECTION_TIMEOUT = 12000;	
		
		nvkRemote.WAIT_FOR_RETRY = 1000;
		
		nvkRemote.MAX_RETRIES = 5;
		
		nvkRemote.MAX_THREADS = 30;
		
		nvkRemote.DIALOG_LAYOUT_ID = R.layout.dialog_network_base;
		
		nvkRemote.DIALOG_CANCEL_RESOURCE_ID = R.id.network_dialog_cancel;
		
		// -----------------------------------------------------------------
		
		nvkImageDownloader.MAX_THREADS = 250;
		
		nvkImageDownloader.MAX_RETRIES = 5;
		
		nvkImageDownloader.WAIT_FOR_RETRY = 1000;
		
		nvkImageDownloader.CONNECTION_TIMEOUT = 12000;
		
		nvkImageDownloader.INITIAL_CONNECTION_TIMEOUT = 5000;
		
		nvkImageDownloader.MAX_SIMULTANEOUSLY_DOWNLOADS = 30;
		
		// -----------------------------------------------------------------
		
		nvkLocalFiles.USER_PREFERENCES = "preferences_data";
		
		nvkLocalFiles.FILES_PREFIX = "pc1_";
		
		// -----------------------------------------------------------------
		
		nvkMetrics.TABLET_TEXT_TITLE_FACTOR = 1.3f;			// increase title size in tablets
		nvkMetrics.TABLET_TEXT_CATEGORY_FACTOR = 1.3f;		// increase category size in tablets
		nvkMetrics.TABLET_TEXT_AVAILABILITY_FACTOR = 1.3f;	// increase availability size in tablets
		nvkMetrics.TABLET_TEXT_CODE_FACTOR = 1.5f;			// increase code size in tablets
		nvkMetrics.TABLET_TEXT_PRICE_FACTOR = 1.5f;			// increase price size in tablets
		nvkMetrics.TABLET_TEXT_QUANTITY_FACTOR = 1.5f;		// increase quantity size in tablets
		nvkMetrics.TABLET_IMAGE_SIZE_FACTOR = 2.0f;			// increase image size in tablets
		
		// -----------------------------------------------------------------

		InvokeControlsInterface.ImportExtraPostParams("");
		
		// -----------------------------------------------------------------
		
		// measures a hidden sample list row to store the list item height for the current orientation
		nvkMetrics.EXTRA_METRICS_RUNNABLE = new Runnable() {
			@Override
			public void run() {
				try {
					// Skips the work when the height for the current orientation is already
					// stored, so each orientation is measured once, or when there is no activity
					// to attach the sample row to.
					if ((nvkMetrics.isPortrait && nvkMetrics.LIST_ITEM_HEIGHT_PORTRAIT > 0) 
							|| (!nvkMetrics.isPortrait && nvkMetrics.LIST_ITEM_HEIGHT_LANDSCAPE > 0) 
							|| nvkActivities.currentActivity == null) 
					{
						return;
					}
					
					final ViewGroup activityRootView = (ViewGroup)nvkActivities.currentActivity.getWindow().getDecorView().findViewById(android.R.id.content);
					final ViewGroup viewListRow = (ViewGroup)LayoutInflater.from(nvkActivities.currentActivity).inflate(LayoutManager.getLayoutResource("Lists.list_item"), null);			
					
					// The row is attached to the real content view with a fixed width of 200 px so
					// it goes through a genuine layout pass, and its height wraps its content.
					activityRootView.addView(viewListRow, 200, LayoutParams.WRAP_CONTENT);
					
					// Fills the row with short sample text, including a two-line value, so the
					// measured height is that of a populated row.
					LayoutManager.ApplyListItemLayout(viewListRow, null, "Ay\nAy", "Ay", null, "Ay", "Ay", "Ay", null);
					
					// INVISIBLE, unlike GONE, still takes part in layout, so the row is measured
					// without being shown.
					viewListRow.setVisibility(View.INVISIBLE);
					
					// Posting defers the read until after the next layout pass; read at once,
					// getMeasuredHeight would still be 0.
					viewListRow.post(new Runnable() {
						 @Override
						 public void run() {
						     try {
								 if (nvkMetrics.isPortrait) {
									 nvkMetrics.LIST_ITEM_HEIGHT_PORTRAIT = viewListRow.getMeasuredHeight();
								 } else {
									 nvkMetrics.LIST_ITEM_HEIGHT_LANDSCAPE = viewListRow.getMeasuredHeight();
								 }
								 activityRootView.removeView(viewListRow);
							} catch (Exception e) {
								nvkErrorHandler.PrintError(e);
							}
							
							Log.i("Metrics.MeasureListItemHeight", "Get list item metrics completed: " + nvkMetrics.LIST_ITEM_HEIGHT_PORTRAIT + " - " + nvkMetrics.LIST_ITEM_HEIGHT_LANDSCAPE);
						 }
					});
				} catch (Exception e) {
					nvkErrorHandler.PrintError(e);
				}
			}
		};
	}
	
	
	/**
	 * Merges an "&"-separated list into nvkRemote.ExtraPostParams: "k=v" sets k, while "k=" or a
	 * bare "k" removes k, since String.split drops the trailing empty value. Tokens with more than
	 * one "=" are ignored. Example: "a=1&b=&c" sets a to 1 and removes b and c.
	 */
	public static void ImportExtraPostParams(String params) {
		
		String[] arrParam = params.split("&");
		String epp = "";
		
		String[] arrKeyVal;
		for (int i = 0; i < arrParam.length; i++) {
			arrKeyVal = arrParam[i].split("=");
			
			if (arrKeyVal.length == 2) {
				if (Strings.isEmptyOrNull(arrKeyVal[1])) {
					nvkRemote.ExtraPostParams.remove(arrKeyVal[0]);
				} else {
					nvkRemote.ExtraPostParams.put(arrKeyVal[0], arrKeyVal[1]);	
				}
			} else if (arrKeyVal.length == 1 && arrKeyVal[0].length() > 0) {
				nvkRemote.ExtraPostParams.remove(arrKeyVal[0]);
			}
		}
		
		Iterator<Map.Entry<String, String>> it;
		Map.Entry<String, String> item;
		
		// build epp parameter, without the previous offer codes
		nvkRemote.ExtraPostParams.remove("offer");
		// Iterating a copy lets it.remove() empty the copy without touching ExtraPostParams; pairs
		// are joined in HashMap order, not insertion order.
		Map<String, String> tmpMap = new HashMap<String, String>();
		tmpMap.putAll(nvkRemote.ExtraPostParams);
		it = tmpMap.entrySet().iterator();
    	while (it.hasNext()) {
    		item = it.next();
        	if (item.getKey() != null && item.getValue() != null) {
        		epp += (epp.length() > 0 ? "&" : "") + item.getKey() + "=" + item.getValue();
        	}
        	it.remove();
    	}
		
		
		// Saves the joined pairs, e.g. "a=1&d=4", under "extra_post_params"; commit() writes
		// synchronously.
		ApplicationClass.context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("extra_post_params", epp).commit();
		
		// add the active offer codes to nvkRemote.ExtraPostParams
		String offers = FixOfferUrlParams();
		if (!Strings.isEmptyOrNull(offers)) {
			nvkRemote.ExtraPostParams.put("offer", offers);
		}
		
	}
	
	
	/**
	 * Prunes the stored offer lists and returns the remaining codes comma-separated; dates are
	 * epoch milliseconds and an offer is kept only while its date is in the future. Any exception,
	 * including a code list shorter than the date list, clears both keys, so an empty string is
	 * returned.
	 */
	private static String FixOfferUrlParams() {
		String newCodes = "";
		String newDates = "";
		
		try {
			
			String offerCodes = ApplicationClass.context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("offer_code", "");
			String offerDates = ApplicationClass.context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("offer_date", "");
			String[] codesArray = offerCodes.split(",");
			String[] datesArray = offerDates.split(",");
			
			// remove old offers
			for (int i = 0; i < datesArray.length; i++) {
				long longDate = 0;
				try {
					longDate = Long.parseLong(datesArray[i]);
				} catch (Exception e) {
					// do nothing
				}
				// An empty or unparsable date becomes now plus 3 days (259,200,000 ms), and that
				// concrete expiry is saved with the pruned list.
				if (longDate == 0) {
					// if no date found, add 3 days
					datesArray[i] = String.valueOf(System.currentTimeMillis() + (3L*24*60*60*1000));
				}
				
				if (Long.parseLong(datesArray[i]) <= System.currentTimeMillis()) {
					continue;
				}
				newCodes += (newCodes.length() > 0 ? "," : "") + codesArray[i];
				newDates += (newDates.length() > 0 ? "," : "") + datesArray[i];
			}
			codesArray = newCodes.split(",");
			datesArray = newDates.split(",");
	
			// remove duplicate offers
			for (int i = 0; i < codesArray.length; i++) {
				for (int n = i+1; n < codesArray.length; n++) {
					if (!codesArray[i].equals(codesArray[n])) {
						continue;
					}
					codesArray[i] = "";
					datesArray[i] = "";
					break;
				}
			}
			newCodes = "";
			newDates = "";
			for (int i = 0; i < codesArray.length; i++) {
				if (codesArray[i].equals("") || datesArray[i].equals("")) {
					continue;
				}
				newCodes += (newCodes.length() > 0 ? "," : "") + codesArray[i];
				newDates += (newDates.length() > 0 ? "," : "") + datesArray[i];
			}
			
			ApplicationClass.context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("offer_code", newCodes).commit();
			ApplicationClass.context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("offer_date", newDates).commit();
			
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
			
			try {
				ApplicationClass.context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("offer_code", "").commit();
				ApplicationClass.context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("offer_date", "").commit();
			} catch (Exception e2) {
				// do nothing
			}
		}
	
		// Reads back what was just committed, so after the catch branch this is the cleared list.
		return ApplicationClass.context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("offer_code", "");
	}
	
}

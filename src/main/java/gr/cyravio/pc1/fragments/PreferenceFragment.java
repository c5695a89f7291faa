/*
 * Builds the settings screen from the "preferences_data" shared preferences, showing stored values
 * in checkboxes, spinners and seek bars and committing each change back as it happens. Some
 * choices are also copied into static fields of other classes (ItemsListScreen.ListOrder,
 * HistoryFragment.HISTORY_ENTRIES, Breadcrumbs.ShowBreadcrumb), so they take effect without
 * re-reading preferences. onCreateView inflates the layout, stores the activity and then calls
 * ManageViews, which relies on both. On pause the breadcrumb flag is applied, and the set of
 * disabled notification categories from getDeniedNotificationCategoriesString is posted to the
 * server with the push registration token.
 */
package gr.cyravio.pc1.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.Toast;

import gr.cyravio.objects.nvkRemote;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.objects.ApplicationClass;
import gr.cyravio.pc1.objects.subFragment;
import gr.cyravio.pc1.services.GCMIntentService;
import gr.cyravio.pc1.statics.Breadcrumbs;
import gr.cyravio.pc1.statics.GlobalStorage;
import gr.cyravio.pc1.statics.SwipeMenu;
import gr.cyravio.pc1.structures.PushCategoryObject;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkLocalFiles;
import gr.cyravio.statics.nvkMedia;
import gr.cyravio.statics.nvkMetrics;
import gr.cyravio.views.nvkTextView;

import java.util.Map;

public class PreferenceFragment extends subFragment
{
	private Activity						activity;
	private View								view;
	/**
	 * Counts long presses on the top label for every instance and is never reset, so from the
	 * third press on, each long press opens the debug dialog.
	 */
	private static int					debugLongClickCounter	= 0;
	/**
	 * MIN_CACHE_SIZE and MAX_CACHE_SIZE bound the cache value shown and stored;
	 * PREFERRED_CACHE_SIZE is the default when no "CacheSize" is stored.
	 */
	public final static int			MIN_CACHE_SIZE				= 2;
	public final static int			MAX_CACHE_SIZE				= 100;
	public static int						PREFERRED_CACHE_SIZE	= 10;
//---------------------------------------------------------------------------------------------------------
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// ManageViews reads both view and activity, so both must be assigned before it is called.
		super.onCreateView(inflater, container, savedInstanceState);
		view = inflater.inflate(R.layout.preferences_base, container, false);
		activity = getActivity();
		ManageViews();
		return view;
	}
//---------------------------------------------------------------------------------------------------------
	@Override
	public void onPause()
	{
		/*
		 * APPLY PREFERENCES
		 */
		super.onPause();
		// Listeners commit each setting as it changes; pause is where the breadcrumb value is read
		// back and applied.
		SharedPreferences sharedPreferences = activity.getSharedPreferences("preferences_data",
				Context.MODE_PRIVATE);
		try
		{
			// The breadcrumb checkbox only writes to preferences, so Breadcrumbs sees the new
			// value only after this copy runs.
			Breadcrumbs.ShowBreadcrumb = sharedPreferences.getBoolean("Breadcrumb", true);
		}
		catch(Exception e)
		{
			nvkErrorHandler.PrintError(e);
		}
		/*
		 * Update backend with the notification categories the user has disabled
		 */
		try
		{
			// Sent on every pause, whatever changed; "categories" carries the full comma-separated
			// list of disabled IDs, which may be empty.
			Map<String, String> name_value_pairs = nvkRemote.GetDefaultNameValuePairs();
			name_value_pairs.put("action", "upd");
			name_value_pairs.put("token", GCMIntentService.RegistrationId);
			name_value_pairs.put("categories", getDeniedNotificationCategoriesString());
			try
			{
				// Unlike RatingDialog, no callback method name is passed here.
				new nvkRemote().GetServerResponse_Async(
						"https://www.shop.example/android/mobile_notifications/notification_controller.php", this,
						null, "POST", name_value_pairs);
			}
			catch(Exception e)
			{
				nvkErrorHandler.PrintError(e);
			}
		}
		catch(Exception e)
		{
			nvkErrorHandler.PrintError(e);
		}
	}
//---------------------------------------------------------------------------------------------------------
	private void ManageViews()
	{
		try
		{
			// Declared final so the anonymous listeners below can capture it.
			final SharedPreferences sp = activity.getSharedPreferences("preferences_data", Context.MODE_PRIVATE);
			view.findViewById(R.id.preferences_top_label).setOnLongClickListener(new OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					debugLongClickCounter = debugLongClickCounter + 1;
					if(debugLongClickCounter >= 3)
					{
						final EditText viewText = new EditText(activity);
						AlertDialog dialog = new AlertDialog.Builder(activity)
								.setTitle("Debug")
								.setView(viewText)
								.setPositiveButton("OK", new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int whichButton)
									{
										// Only this exact text toggles debug mode and rebuilds the
										// swipe menu items; any other input just closes the
										// dialog.
										if(viewText.getText().toString().equals("41666"))
										{
											ApplicationClass.DEBUG_MODE = !ApplicationClass.DEBUG_MODE;
											SwipeMenu.updateMenuItems();
										}
									}
								}).create();
						dialog.show();
					}
					// Returning false leaves the long click unconsumed.
					return false;
				}
			});
			final CheckBox viewBreadcrumbs = (CheckBox) view.findViewById(R.id.chBreadcrumb);
			viewBreadcrumbs.setChecked(sp.getBoolean("Breadcrumb", true));
			OnCheckedChangeListener listener = new OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					try
					{
						activity.getSharedPreferences("preferences_data", Context.MODE_PRIVATE).edit()
								.putBoolean("Breadcrumb", isChecked).commit();
					}
					catch(Exception e)
					{

					}
				}
			};
			viewBreadcrumbs.setOnCheckedChangeListener(listener);
			final Spinner spScreenLockState = (Spinner) view.findViewById(R.id.spScreenLockState);
			// The stored index maps 0 to sensor, 1 to portrait and 2 to landscape; any other index
			// is stored but leaves the orientation unchanged.
			spScreenLockState.setSelection(sp.getInt("ScreenLockState", 0));
			spScreenLockState.setOnItemSelectedListener(new OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
				{
					// get value
					try
					{
						int sel = spScreenLockState.getSelectedItemPosition();
						if(sel == 0) // Auto
						{
							activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
						}
						else if(sel == 1) // Portrait
						{
							activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						}
						else if(sel == 2) // Landscape
						{
							activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						}
						SharedPreferences sp = activity.getSharedPreferences("preferences_data",
								Context.MODE_PRIVATE);
						sp.edit().putInt("ScreenLockState", sel).commit();
					}
					catch(Exception e)
					{
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> adapterView)
				{
				}
			});
			// The stored order is loaded into the static at screen creation; the next lookup uses
			// it only as a default, so it returns the same value.
			ItemsListScreen.ListOrder = activity.getSharedPreferences("preferences_data", Context.MODE_PRIVATE)
					.getInt("ListOrder", 0);
			final Spinner spListOrder = (Spinner) view.findViewById(R.id.sp_list_order);
			spListOrder.setSelection(sp.getInt("ListOrder", ItemsListScreen.ListOrder));
			spListOrder.setOnItemSelectedListener(new OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
				{
					// get value
					try
					{
						// The spinner position is used directly as the order value, so the array
						// order of the spinner entries matters.
						ItemsListScreen.ListOrder = spListOrder.getSelectedItemPosition();
						SharedPreferences sp = activity.getSharedPreferences("preferences_data",
								Context.MODE_PRIVATE);
						sp.edit().putInt("ListOrder", ItemsListScreen.ListOrder).commit();
					}
					catch(Exception e)
					{
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> adapterView)
				{
				}
			});
			final nvkTextView viewCacheValue = (nvkTextView) view.findViewById(R.id.tvShowCacheValue);
			// Label and seek bar both start from the stored size, or from PREFERRED_CACHE_SIZE
			// when none is stored.
			viewCacheValue.setText(String.valueOf(sp.getInt("CacheSize", PREFERRED_CACHE_SIZE)));
			final SeekBar skCacheSize = (SeekBar) view.findViewById(R.id.skCacheSize);
			skCacheSize.incrementProgressBy(1);
			// progress is offset by MIN_CACHE_SIZE from the stored cache size
			skCacheSize.setMax(MAX_CACHE_SIZE - MIN_CACHE_SIZE);
			// The seek bar runs 0 to 98; a stored size of 10 gives progress 8.
			skCacheSize.setProgress(sp.getInt("CacheSize", PREFERRED_CACHE_SIZE) - MIN_CACHE_SIZE);
			skCacheSize.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
			{
				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					try
					{
						// Adds the offset back: progress 8 shows and stores 10, and full progress
						// 98 gives 100.
						viewCacheValue.setText(String.valueOf(progress + MIN_CACHE_SIZE));
						sp.edit().putInt("CacheSize", skCacheSize.getProgress() + MIN_CACHE_SIZE).commit();
					}
					catch(Exception e)
					{
					}
				}
			});
			final Button viewClearCache = (Button) view.findViewById(R.id.btnClearCache);
			// The label shows the current cache directory size in MB and is rebuilt after
			// clearing.
			viewClearCache.setText(getString(R.string.prefs_clear_cache_label) + " ("
					+ nvkLocalFiles.getCacheDirectorySizeInMBString() + ")");
			viewClearCache.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						nvkMedia.visualizeClickEvent(v);
						// The label and the toast change only when the clear call returns true.
						if(nvkLocalFiles.ClearCacheBySize(0))
						{
							viewClearCache.setText(getString(R.string.prefs_clear_cache_label) + " ("
									+ nvkLocalFiles.getCacheDirectorySizeInMBString() + ")");
							Toast.makeText(activity, "Cache cleared.", Toast.LENGTH_LONG).show();
						}
					}
					catch(Exception e)
					{
					}
				}
			});
			// As with ListOrder, the stored history size is pushed into the static as soon as the
			// screen is built.
			HistoryFragment.HISTORY_ENTRIES = sp.getInt("history_size", HistoryFragment.DEFAULT_HISTORY_ENTRIES);
			final nvkTextView viewHistoryText = (nvkTextView) view.findViewById(R.id.prefs_history_size_text);
			viewHistoryText.setText(getString(R.string.prefs_history_size) + ": "
					+ String.valueOf(HistoryFragment.HISTORY_ENTRIES) + " "
					+ getString(R.string.prefs_history_element));
			final SeekBar viewHistorySeek = (SeekBar) view.findViewById(R.id.prefs_history_size_seek);
			viewHistorySeek.setMax(50 + 5);
			// Progress is the entry count minus MIN_HISTORY_ENTRIES; the listener adds it back.
			viewHistorySeek.setProgress(HistoryFragment.HISTORY_ENTRIES - HistoryFragment.MIN_HISTORY_ENTRIES);
			viewHistorySeek.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
			{
				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					try
					{
						// Updates the static first so the label and the stored value below both
						// use the new count.
						HistoryFragment.HISTORY_ENTRIES = viewHistorySeek.getProgress() + HistoryFragment.MIN_HISTORY_ENTRIES;
						viewHistoryText.setText(getString(R.string.prefs_history_size) + ": "
								+ String.valueOf(HistoryFragment.HISTORY_ENTRIES) + " "
								+ getString(R.string.prefs_history_element));
						sp.edit().putInt("history_size", HistoryFragment.HISTORY_ENTRIES).commit();
					}
					catch(Exception e)
					{
					}
				}
			});
			/*****************************************************************
			 ** 	NOTIFICATIONS
			 *****************************************************************/
			final LinearLayout viewNotificationContainer = (LinearLayout) view
					.findViewById(R.id.wrapperNotifCategories);
			// Cleared first so that rebuilding the view does not add the category checkboxes
			// twice.
			viewNotificationContainer.removeAllViews();
			for(int i = 0; i < GlobalStorage.pushCategories.size(); i++)
			{
				final PushCategoryObject pco = GlobalStorage.pushCategories.get(i);
				final CheckBox ch = new CheckBox(activity);
				ch.setText(pco.Title);
				ch.setTextSize(TypedValue.COMPLEX_UNIT_PX, nvkMetrics.TEXT_SIZE_SMALL);
				// The key is "notification_" plus the category Id and defaults to true, so a
				// category stays enabled until it is unchecked;
				// getDeniedNotificationCategoriesString reads the same keys.
				ch.setChecked(sp.getBoolean("notification_" + pco.Id, true));
				ch.setOnCheckedChangeListener(new OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						sp.edit().putBoolean("notification_" + pco.Id, isChecked).commit();
					}
				});
				viewNotificationContainer.addView(ch);
			}
			/* Set paddings and seek bar widths according to sliding pane menu handle width */
			view.post(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// Runs inside view.post, after layout, so that the measured widths are
						// available; for example, a view 1000 wide with a handle 60 wide gives
						// seek bars 880 wide with 60 padding on each side.
						int handleWidth = activity.findViewById(R.id.new_front_left_handle)
								.getMeasuredWidth();
						final int maximumWidth = view.getMeasuredWidth() - handleWidth * 2;
						view.findViewById(R.id.prefs_categories_container)
								.setPadding(handleWidth, 0, handleWidth, 0);
						view.findViewById(R.id.prefs_breadcrumb_container).setPadding(
								handleWidth, 0, handleWidth, 0);
						skCacheSize.getLayoutParams().width = maximumWidth;
						skCacheSize.requestLayout();
						viewHistorySeek.getLayoutParams().width = maximumWidth;
						viewHistorySeek.requestLayout();
					}
					catch(Exception e)
					{
					}
				}
			});
		}
		catch(Exception e)
		{
			nvkErrorHandler.PrintError(e);
		}
	}
//---------------------------------------------------------------------------------------------------------
	public static String getDeniedNotificationCategoriesString()
	{
		// Builds a comma-joined list of category Ids whose flag is false; if Ids 3 and 7 are
		// unchecked, the result is "3,7".
		String deniedCategories = "";
		try
		{
			// Uses the application context so it can be called statically, without a fragment
			// instance.
			SharedPreferences sp = ApplicationClass.context.getSharedPreferences("preferences_data",
					Context.MODE_PRIVATE);
			for(int i = 0; i < GlobalStorage.pushCategories.size(); i++)
			{
				if(!sp.getBoolean("notification_" + GlobalStorage.pushCategories.get(i).Id, true))
				{
					deniedCategories += (deniedCategories.length() > 0 ? "," : "")
							+ GlobalStorage.pushCategories.get(i).Id;
				}
			}
		}
		catch(Exception e)
		{
			nvkErrorHandler.PrintError(e);
		}
		// Returns an empty string when no category is disabled or when reading fails.
		return deniedCategories;
	}
//---------------------------------------------------------------------------------------------------------
}

/*
 * Maintains the app's navigation trail and redraws the breadcrumb bar. UpdateBreadcrumb first
 * records each visit in HistoryFragment, then trims the static fragmentGlobalHistory: it cuts back
 * to a tag already on the trail or appends a new one. It then drops entries before "home", removes
 * "network" entries and collapses top-level sections so they sit right after home. The result is
 * saved per tag, or an earlier saved trail for that tag replaces it, and the bar is rebuilt with
 * one AddBreadcrumbItem per entry. It needs ExtendedFragmentManager.activity to hold the views.
 */
package gr.cyravio.pc1.statics;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import gr.cyravio.pc1.R;
import gr.cyravio.pc1.fragments.HistoryFragment;
import gr.cyravio.pc1.objects.ApplicationClass;
import gr.cyravio.pc1.structures.BreadcrumbItem;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkMedia;
import gr.cyravio.statics.nvkMetrics;
import gr.cyravio.statics.nvkStrings;
import gr.cyravio.views.nvkTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Breadcrumbs {
	/**
	 * Master switch: when false, the bar stays hidden whatever the trail contains.
	 */
	public static boolean ShowBreadcrumb = true;
	/**
	 * Ordered from the root (index 0) to the current fragment, which is the last entry after each
	 * update.
	 */
	public static ArrayList<BreadcrumbItem> fragmentGlobalHistory = new ArrayList<BreadcrumbItem>();
	/**
	 * Keyed by fragment tag. The first visit to a tag stores a copy of the trail; later visits to
	 * that tag restore that copy instead of keeping the computed trail.
	 */
	private static Map<String,ArrayList<BreadcrumbItem>> fragmentLocalHistory = new HashMap<String,ArrayList<BreadcrumbItem>>();

	public static void UpdateBreadcrumb(String passedTag, String passedTitle, Bundle passedBundle)
	{
		try {
			BreadcrumbItem passedBreadcrumb = new BreadcrumbItem(passedTag, passedTitle, passedBundle);
			boolean showTheBreacrumbs = true;
			
			// History requests only hide the breadcrumb bar
			if (passedTag.equals("history"))
			{
				// Returns before HistoryFragment.AddHistoryItem, so visits to the history screen
				// are never added to the history itself.
				ExtendedFragmentManager.activity.findViewById(R.id.new_front_nav_bar).setVisibility(View.GONE);
				return;
			}
			
			// ********** Update the fragment history **********
			HistoryFragment.AddHistoryItem(passedBreadcrumb);
			// ************************************************
			
			// Is passed fragment already in current history?
			int fragmentIndex = -1;
			
			if (passedTag!=null)
			{
				// The scan stops at the first entry, from the root, whose tag matches.
				for (int i = 0; i<fragmentGlobalHistory.size(); i++)
				{
					BreadcrumbItem loadedFragment = fragmentGlobalHistory.get(i);
					if (loadedFragment.tag.equals(passedTag))
					{
						fragmentIndex = i;
						break;
					}
				}
								
				// Drops everything after the match. E.g. [home, A, B, C] with tag A leaves [home,
				// A] and fragmentIndex 1.
				if (fragmentIndex >= 0)
				{
					// Erase ALL children fragments
					while (fragmentGlobalHistory.size() > fragmentIndex + 1)
					{
						fragmentGlobalHistory.remove(fragmentIndex + 1);
					}
				}
			}
			
			// New tag: a blank or null title is replaced by the default title for the tag before
			// the item is appended as the current entry.
			if (fragmentIndex == -1) {
				// No, need to add the fragment...
				if (nvkStrings.NullToEmpty(passedTitle).equals("")) {
					// Get the default fragment title
					passedBreadcrumb.title = ExtendedFragmentManager.GetFragmentTitleByTag(passedTag);
				}
				fragmentGlobalHistory.add(passedBreadcrumb);
				fragmentIndex = fragmentGlobalHistory.size() - 1;
			}

			// Remove "home" (home fragment) tags
			int homeIndex = -1;
			// Scans back from the current entry to the nearest "home" and removes the i entries
			// before it, so home ends at index 0. E.g. [x, y, home, A] with fragmentIndex 3 finds
			// home at 2 and leaves [home, A] with fragmentIndex 1. homeIndex stays -1 when there
			// is no home.
			for (int i = fragmentIndex; i >= 0; i--) {
				BreadcrumbItem loadedFragment = fragmentGlobalHistory.get(i);
				if (loadedFragment.tag.equals("home")) {
					homeIndex = 0;

					// Erase ALL tags above "home"
					for (int d = 0; d < i; d++) {
						fragmentGlobalHistory.remove(0);
						fragmentIndex--;
					}
					break;
				}
			}
			
			// Remove "network" request fragment
			if (!passedTag.equals("network"))
			{
				// Runs from the end so removing an entry does not shift entries not yet checked.
				// fragmentIndex moves down once per removal.
				for (int i = fragmentGlobalHistory.size() - 1; i >= 0; i--) {
					BreadcrumbItem loadedFragment = fragmentGlobalHistory.get(i);
					if (loadedFragment.tag.equals("network")) {
						// Erase "network" request fragment
						fragmentGlobalHistory.remove(i);
						fragmentIndex--;
					}
				}
			}			
			
			// Remove any upper top fragments (=fixed 2nd level categories)
			for (int i = fragmentIndex; i > homeIndex; i--) {
				BreadcrumbItem loadedFragment = fragmentGlobalHistory.get(i);
				if (loadedFragment.tag.equals("crazy") ||
					loadedFragment.tag.equals("newsletter") ||
					loadedFragment.tag.equals("specials") ||
					loadedFragment.tag.equals("wizard") ||
					loadedFragment.tag.equals("search") ||
					loadedFragment.tag.equals("orders") ||
					loadedFragment.tag.equals("wishlist") ||
					loadedFragment.tag.equals("points") ||
					loadedFragment.tag.equals("preferences") ||
					
					loadedFragment.tag.equals("contact") ||
					loadedFragment.tag.equals("about") ||
					
					loadedFragment.tag.equals("basket") ||
					loadedFragment.tag.equals("thankyou"))
				{
					// Erase other upper top bar fragments from history
					for (int d = homeIndex + 1; d < i; d++) {
						fragmentGlobalHistory.remove(homeIndex + 1);
					}
					
					// If less than just tow bread crumbs found, do not show the breadcrumbs
					if (fragmentGlobalHistory.size()>2)
					{
						showTheBreacrumbs = true;
					}
					else
						showTheBreacrumbs = false;
					
					break;
				}
			}
			
			// ArrayList.clone is shallow, so the stored and the restored lists share the same
			// BreadcrumbItem objects.
			if (!fragmentLocalHistory.containsKey(passedTag))
				fragmentLocalHistory.put(passedTag, (ArrayList<BreadcrumbItem>)fragmentGlobalHistory.clone());
			else
				fragmentGlobalHistory = (ArrayList<BreadcrumbItem>)fragmentLocalHistory.get(passedTag).clone();

			// The bar is cleared and rebuilt from the whole trail on every update, not patched.
			LinearLayout viewBreadcrumb = (LinearLayout)ExtendedFragmentManager.activity.findViewById(R.id.new_front_nav_bar_container);

			// Διαγραφή του περιεχόμενου του navigation bar
			viewBreadcrumb.removeAllViews();

			// Γέμισμα του navigation bar απο την ιστορία
			
			for (int i = 0; i < fragmentGlobalHistory.size(); i++) {
				AddBreadcrumbItem(i);
			}
			
			(ExtendedFragmentManager.activity.findViewById(R.id.new_front_nav_bar)).setVisibility((ShowBreadcrumb && fragmentGlobalHistory.size() > 1 && showTheBreacrumbs)?View.VISIBLE:View.GONE);
		}
		catch (Exception ex) {
			nvkErrorHandler.PrintError(ex);
		}
	}

	public class NavigationItem {
		Fragment fragment = null;
		String title = "";

		public NavigationItem(Fragment fragment, String title) {
			this.fragment = fragment;
			this.title = title;
		}
	}
	
	/**
	 * Entries with an empty tag or title stay in the trail but get no view on the bar.
	 */
	private static void AddBreadcrumbItem(int index)
	{
		try {
			final BreadcrumbItem breadcrumbItem = fragmentGlobalHistory.get(index);
			
			if (breadcrumbItem.tag.equals("")==false && breadcrumbItem.title.equals("")==false)
			{
				LinearLayout viewBreadcrumb = (LinearLayout)ExtendedFragmentManager.activity.findViewById(R.id.new_front_nav_bar_container);
	
				nvkTextView newItem = new nvkTextView(ApplicationClass.context);
				viewBreadcrumb.addView(newItem, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
				
				LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams)newItem.getLayoutParams(); // ενημέρωση παραμέτρων του προς εμφάνιση item
				
				llp.gravity = Gravity.CENTER_VERTICAL;
	
				newItem.setLayoutParams(llp);
				
				newItem.setTypeface(null,Typeface.BOLD);

				newItem.setText(breadcrumbItem.title);

				newItem.setTextColor(0xFFFFFFFF);
		
				// Size in pixels: the default text size, multiplied by the tablet title factor on
				// tablets.
				newItem.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(nvkMetrics.TEXT_SIZE_DEFAULT * (nvkMetrics.isTablet ? nvkMetrics.TABLET_TEXT_TITLE_FACTOR : 1.0f)));
			
				newItem.setCompoundDrawablesWithIntrinsicBounds(ApplicationClass.context.getResources().getDrawable(R.drawable.breadcrumbs_arrow), null, null, null);

				newItem.setCompoundDrawablePadding(nvkMetrics.DIPS_05);

				newItem.setGravity(Gravity.CENTER_VERTICAL);
				
				newItem.setPadding(nvkMetrics.DIPS_05, nvkMetrics.DIPS_02, 0, nvkMetrics.DIPS_02);
			
				newItem.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// Tapping the item of the fragment already shown does nothing. If the
							// current fragment or its tag is null, the exception is swallowed and
							// navigation goes ahead.
							if (((ExtendedFragmentManager.currentFragment.getTag()).toString()).equals(breadcrumbItem.tag))
								return; // Tapped the fragment. We dont have to do anything to navbar!
						} catch (Exception ex) { }
							
						try {
							nvkMedia.visualizeClickEvent(v);
	
							// Any failure looking up or showing the fragment falls back to
							// handleIntentNotFound.
							ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.getFragmentByTag(breadcrumbItem.tag), breadcrumbItem.bundle, breadcrumbItem.title);
						}
						catch (Exception ex) {
							ExtendedFragmentManager.handleIntentNotFound();
						}
					}
				});
			} // !if tag or title not empty
		} catch (Exception ex) {
			nvkErrorHandler.PrintError(ex);
		}
	}
}

/*
 * Frees memory on demand. One routine walks a view tree and drops its drawables; the other removes
 * cached fragments and clears static state when the app runs low on memory.
 */
package gr.cyravio.pc1.statics;

import android.annotation.SuppressLint;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import gr.cyravio.pc1.activities.NewMain;
import gr.cyravio.pc1.fragments.Basket;
import gr.cyravio.pc1.fragments.Checkout;
import gr.cyravio.pc1.fragments.MainScreen;
import gr.cyravio.pc1.fragments.QuickSearchFragment;
import gr.cyravio.statics.nvkErrorHandler;

@ SuppressLint("DefaultLocale")
public class MemoryManagement 
{
	// Clears the children before the view itself. The casts act as type tests: a view that is not
	// a ViewGroup or an ImageView simply skips that block through the empty catch.
	public static void RecycleDrawables(View v)
	{
		if (v==null) return;
		try
		{
			ViewGroup vg = (ViewGroup)v;
			int num = vg.getChildCount();
			for (int i = 0; i < num; i++)
				RecycleDrawables(vg.getChildAt(i));
		}
		catch(Exception ex)
		{
			
		}
		
		try
		{
			v.setBackgroundDrawable(null);
		}
		catch(Exception ex)
		{
			
		}
		
		try
		{
			((ImageView)v).setImageDrawable(null);
			((ImageView)v).setBackgroundDrawable(null);
		}
		catch(Exception ex)
		{
			
		}
	}
	
	public static void onApplicationLowMemory(final NewMain activityMain)
	{
		try
		{	
			for (Object currFrg : ExtendedFragmentManager.fragmentManager.getFragments())
			{
				// MainScreen, Basket and Checkout fragments are always kept, as is any fragment of
				// the same class as the current one. Every other fragment is removed in its own
				// transaction, so one failed removal does not stop the rest.
				if ((currFrg!=null)&&(!(currFrg instanceof MainScreen))&&(!(currFrg instanceof Basket))&&(!(currFrg instanceof Checkout)))	{
					if (ExtendedFragmentManager.currentFragment!=null)
					{
						if (currFrg.getClass()!=ExtendedFragmentManager.currentFragment.getClass()) {
							try {
								ExtendedFragmentManager.fragmentManager.beginTransaction().remove((Fragment)currFrg).commit();
								Log.w("MemoryManagement.onApplicationLowMemory", currFrg.toString() + " is removed");
							}
							catch(Exception ex) {
								Log.w("MemoryManagement.onApplicationLowMemory", currFrg.toString() + " can not be removed");
							}
						}
					}
					else {
						try {
							ExtendedFragmentManager.fragmentManager.beginTransaction().remove((Fragment)currFrg).commit();
							Log.w("MemoryManagement.onApplicationLowMemory", currFrg.toString() + " is removed");
						}
						catch(Exception ex) {
							Log.w("MemoryManagement.onApplicationLowMemory", currFrg.toString() + " can not be removed");
						}
					}
				}
			}
			try { System.gc(); } catch (Exception e) { }
			if (ExtendedFragmentManager.currentFragment!=null)
			{
				// The QuickSearch bundle is dropped only when a current fragment exists and is not
				// a QuickSearchFragment.
				if (!(ExtendedFragmentManager.currentFragment instanceof QuickSearchFragment))
					QuickSearchFragment.BUNDLE_DATA_OBJECT = null;
			}
			// Each clear has its own catch, so one failure does not skip the rest. After
			// ClearVariables, MyLocation's pause and resume do nothing until init runs again.
			try { MyLocation.ClearVariables(); } catch (Exception e) { }
			try { Breadcrumbs.fragmentGlobalHistory.clear(); } catch (Exception e) { }
			
			Log.e("MemoryManagement.onApplicationLowMemory","MEMORY CLEARED");
		}
		catch(Exception e)
		{
			nvkErrorHandler.PrintError(e);
		}
	}
}

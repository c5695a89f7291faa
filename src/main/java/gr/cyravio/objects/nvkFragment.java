/*
 * Base fragment that fills its public argument fields through the subclass's SetInitialArguments
 * and reports lifecycle steps to an optional EventCompleted listener. Arguments are read on
 * attach, and again when the view is created if FRAGMENT_UNIQUE_ID is still null. When the view is
 * destroyed, StoreAndDestroy runs and the listener is dropped.
 */
package gr.cyravio.objects;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/////////////////////////////////////////////////////////////////////////////////////////////////////////
//
// CLASS
//
/////////////////////////////////////////////////////////////////////////////////////////////////////////
public abstract class nvkFragment extends Fragment
{
	// Fragment Arguments (should be declared on Arguments Setup)
	public boolean DONT_UPDATE_CURRENT_FRAGMENT;
	/**
	 * Set only by subclasses in SetInitialArguments; this class reads FRAGMENT_UNIQUE_ID alone, to
	 * decide whether arguments still need loading.
	 */
	public String DEEP_LINK_SCHEME;
	public String DEEP_LINK_APP;
	public String DEEP_LINK_URL;
	public String FRAGMENT_UNIQUE_ID;
	public String FRAGMENT_NAVIGATOR_TAG;
	public String FRAGMENT_BREADCRUMB_TITLE;
	public String FRAGMENT_BREADCRUMB_LINK;
	public boolean FRAGMENT_HAS_BREADCRUMB;
	public boolean FRAGMENT_IS_ROOT_BREADCRUMB;

	public interface EventCompleted
	{
		void onAttachCompleted();
		void onCreateCompleted();
		void onCreateViewCompleted();
		void onResumeCompleted();
		void onPauseCompleted();
	}

	/**
	 * Optional; each callback fires after the matching super call, except onCreateViewCompleted,
	 * which fires before the view is created. It is reset to null in onDestroyView, so it must be
	 * set again for a recreated view.
	 */
	public nvkFragment.EventCompleted events;

	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// Set Fragment Arguments
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void setArguments(Bundle args)
	{
		super.setArguments(args);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		SetInitialArguments(getArguments());

		if (events != null)
			events.onAttachCompleted();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (events != null)
			events.onCreateCompleted();
	}

	public abstract void StoreAndDestroy();

	public abstract void SetInitialArguments(Bundle bund);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (events != null)
			events.onCreateViewCompleted();

		// Runs the subclass setup again when attach left FRAGMENT_UNIQUE_ID null; a subclass that
		// never sets it will run SetInitialArguments on every view creation.
		if (FRAGMENT_UNIQUE_ID==null)
			SetInitialArguments(getArguments());

		return super.onCreateView(inflater,container,savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		if (events != null)
			events.onPauseCompleted();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (events != null)
			events.onResumeCompleted();
	}

	@Override
	public void onDestroyView()
	{
		// The subclass saves its state before the listener is cleared and the view torn down;
		// onDestroy sends no event.
		StoreAndDestroy();

		events = null;

		super.onDestroyView();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
}

/*
 * Shows the no-network screen. checkNetworkAvailability goes to the home fragment when a network
 * is connected or connecting, and otherwise shows a short toast.
 */
package gr.cyravio.pc1.fragments;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import gr.cyravio.pc1.R;
import gr.cyravio.pc1.objects.subFragment;
import gr.cyravio.pc1.statics.ExtendedFragmentManager;

public class NetworkUnavailable extends subFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View layoutView = inflater.inflate(R.layout.nonetwork_base, container, false);

		return layoutView;
	}

	/**
	 * The View argument is not used. getActivity must be non-null here, so it should be called
	 * only while the fragment is attached.
	 */
	public void checkNetworkAvailability(View v) {
		ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// there may be no active network at all
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			// Home is shown with no arguments and no title.
			ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.HOME,null,null);
		}else{
			Toast.makeText(getActivity().getApplicationContext(), getString(R.string.network_no_network), Toast.LENGTH_SHORT).show();
		}
	}
}

/*
 * Stand-in for Google's Maps library (play-services maps): a plain replacement that lets the
 * project's code run. Google's map renderer and service are not rebuilt: the map draws nothing
 * and only keeps its markers and camera, which a test can read.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);
	private boolean myLocationEnabled;

	GoogleMap() {
	}

	public final Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	/**
	 * The markers added so far, in order (read by tests).
	 */
	public final List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	public final void moveCamera(CameraUpdate update) {
		cameraPosition = update.apply(cameraPosition);
	}

	/**
	 * Moves the camera at once; the callback, when given, is told the move finished.
	 */
	public final void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		cameraPosition = update.apply(cameraPosition);
		if (callback != null) callback.onFinish();
	}

	public final CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public final void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public final boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}
}

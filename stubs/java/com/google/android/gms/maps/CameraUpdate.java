/*
 * Stand-in for Google's Maps library (play-services maps): a plain replacement that lets the
 * project's code run. Google's map renderer and service are not rebuilt: the map draws nothing
 * and only keeps its markers and camera, which a test can read.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * A camera change: a new target and/or a new zoom (null keeps the current one).
 */
public final class CameraUpdate {

	private final LatLng target;
	private final Float zoom;

	CameraUpdate(LatLng target, Float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	CameraPosition apply(CameraPosition current) {
		return new CameraPosition(target != null ? target : current.target, zoom != null ? zoom : current.zoom);
	}
}

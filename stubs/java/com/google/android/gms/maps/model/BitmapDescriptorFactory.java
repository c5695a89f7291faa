/*
 * Stand-in for Google's Maps library (play-services maps): a plain replacement that lets the
 * project's code run. Google's map renderer and service are not rebuilt: the map draws nothing
 * and only keeps its markers and camera, which a test can read.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}

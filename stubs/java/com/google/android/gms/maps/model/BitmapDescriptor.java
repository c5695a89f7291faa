/*
 * Stand-in for Google's Maps library (play-services maps): a plain replacement that lets the
 * project's code run. Google's map renderer and service are not rebuilt: the map draws nothing
 * and only keeps its markers and camera, which a test can read.
 */
package com.google.android.gms.maps.model;

/**
 * A marker image, kept as the drawable resource id it came from.
 */
public final class BitmapDescriptor {

	private final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	public int getResourceId() {
		return resourceId;
	}
}

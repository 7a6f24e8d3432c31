// Stand-in for the AMap marker icon (a map renderer, not rebuilt): the drawable resource it names.
package com.amap.api.maps.model;

public class BitmapDescriptor {
	public final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}

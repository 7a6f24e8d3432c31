// Stand-in for an AMap marker (a map renderer, not rebuilt): removing it takes it off its map.
package com.amap.api.maps.model;

import java.util.List;

public class Marker {
	private final MarkerOptions options;
	private final List<Marker> owner;

	public Marker(MarkerOptions options, List<Marker> owner) {
		this.options = options;
		this.owner = owner;
	}

	public LatLng getPosition() {
		return options.position;
	}

	public void remove() {
		owner.remove(this);
	}
}

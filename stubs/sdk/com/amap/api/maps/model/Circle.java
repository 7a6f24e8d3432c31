// Stand-in for an AMap circle (a map renderer, not rebuilt): removing it takes it off its map.
package com.amap.api.maps.model;

import java.util.List;

public class Circle {
	private final CircleOptions options;
	private final List<Circle> owner;

	public Circle(CircleOptions options, List<Circle> owner) {
		this.options = options;
		this.owner = owner;
	}

	public double getRadius() {
		return options.radius;
	}

	public void remove() {
		owner.remove(this);
	}
}

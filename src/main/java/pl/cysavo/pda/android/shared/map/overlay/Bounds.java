/*
 * Mutable holder for two LatLng corners, start and end, which the constructor sets through the
 * setters without checking or reordering them.
 */
package pl.cysavo.pda.android.shared.map.overlay;

import com.google.android.gms.maps.model.LatLng;

public class Bounds {
	private LatLng start, end;

	public Bounds(LatLng start, LatLng end) {
		setStart(start);
		setEnd(end);
	}

	public LatLng getStart() {
		return start;
	}

	public void setStart(LatLng start) {
		this.start = start;
	}

	public LatLng getEnd() {
		return end;
	}

	public void setEnd(LatLng end) {
		this.end = end;
	}

}

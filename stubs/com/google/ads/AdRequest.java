// Stand-in for Google's ad service library (com.google.ads), which no registry serves:
// what to ask for when loading an ad; here only the device's location.
package com.google.ads;

import android.location.Location;

public class AdRequest {
	/** Why no ad came. */
	public enum ErrorCode {
		NO_FILL
	}

	private Location location;

	public void setLocation(Location location) {
		this.location = location;
	}
}

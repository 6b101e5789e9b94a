// Stand-in for Google's map library (com.google.android.maps), which no registry serves:
// the Activity that hosts a MapView; a subclass says whether it shows a route.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}

/*
 * Declares an empty list activity; all of its behaviour comes from ListActivity.
 */
package com.lannozo.android.daytracker;

import android.app.ListActivity;

public class Favorites extends ListActivity{
}

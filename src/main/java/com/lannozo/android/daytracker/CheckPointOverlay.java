/*
 * Map overlay that keeps its own list of OverlayItems; ItemizedOverlay reads them through size and
 * createItem each time populate runs. Items are only added through addOverlayItem, which skips any
 * item without a point. A tap shows the tapped item's title and snippet in a dialog, using the
 * icon given to setIcon.
 */
package com.lannozo.android.daytracker;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public class CheckPointOverlay extends ItemizedOverlay<OverlayItem> {
	 
	private ArrayList<OverlayItem> mapOverlays = new ArrayList<OverlayItem>();
	Drawable marker;
	private int m_icon;
	private Context context;
	 
	public CheckPointOverlay(Drawable defaultMarker , Context context) {
        super(defaultMarker);
        this.marker = defaultMarker;
        this.context = context;
        // An overlay with no item must still be populated, or a tap on the map reads unset state.
        populate();
    }
 
	@Override
    protected OverlayItem createItem(int arg0) {
    	return mapOverlays.get(arg0);
    }
    @Override
    public int size() {
          return mapOverlays.size();
	}
	
	public void setIcon(int icon){
		m_icon = icon;
	}
	
	@Override
    protected boolean onTap(int i) {

    	// i is the item's position in mapOverlays, the same index createItem was given during
    	// populate.
    	OverlayItem item = mapOverlays.get(i);
    	
    	new AlertDialog.Builder(context)
        .setTitle(item.getTitle())
        .setMessage(item.getSnippet())
        .setIcon(m_icon)
        .create()
        .show();
    	
    	return true;		
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapview, boolean shadow) {
	     super.draw(canvas, mapview, shadow);
	     // Sets the marker's bounds so that its bottom centre sits on the item's map point.
	     boundCenterBottom(marker);
	}	
	
	public void addOverlayItem(OverlayItem overlay) {	
		if(overlay.getPoint() != null){
			mapOverlays.add(overlay);
			// populate must follow each add so the overlay reads size and createItem again;
			// otherwise the new item is not drawn or tapped.
			populate();
		}
	}	
}

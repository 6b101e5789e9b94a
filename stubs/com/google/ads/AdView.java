// Stand-in for Google's ad service library (com.google.ads), which no registry serves:
// a thin dark strip where the ad would be. loadAd serves no ad and calls the listener
// back with nothing (a failure callback would make DayTrackerTabs retry at once, forever).
package com.google.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View implements Ad {
	private static final int HEIGHT_DP = 50;

	private AdListener adListener;
	private AdRequest adRequest;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (getBackground() == null)
			setBackgroundColor(Color.rgb(32, 32, 32));
	}

	public void setAdListener(AdListener listener) {
		adListener = listener;
	}

	/** Keeps the request; no ad is served and the listener is not called. */
	public void loadAd(AdRequest request) {
		adRequest = request;
	}

	/** Drops the listener and the request; the view is not used again. */
	public void destroy() {
		adListener = null;
		adRequest = null;
	}

	@Override
	public boolean isReady() {
		return false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = Math.round(HEIGHT_DP * getResources().getDisplayMetrics().density);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}
}

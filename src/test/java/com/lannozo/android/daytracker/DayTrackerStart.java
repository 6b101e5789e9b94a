/*
 * Runs one JUnit test with native graphics that builds DayTrackerTabs from the package's launch
 * intent and drains the main looper. It then draws the decor view into an ARGB bitmap. A dialog
 * that is still showing is drawn centred on the same canvas before the bitmap is written out.
 */
package com.lannozo.android.daytracker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: does the phone's part and no more. With external storage mounted it launches the
 * app's launcher activity, prints the window title and saves the screen, with any dialog over it,
 * to target/daytracker-screen.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DayTrackerStart {

	@Test
	public void start() throws Exception {
		// Set before the activity is built, so storage checks made during setup see mounted media.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.lannozo.android.daytracker");
		Activity activity = Robolectric.buildActivity(DayTrackerTabs.class, launch).setup().get();
		// Runs posted work, such as a dialog shown on start, before the title is read and the
		// screen drawn.
		ShadowLooper.idleMainLooper();
		System.out.println("Window title: " + activity.getTitle());

		View screen = activity.getWindow().getDecorView();
		// The decor view has its size after setup's layout pass; the bitmap takes that size so the
		// whole window fits.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View window = dialog.getWindow().getDecorView();
			// Centres the dialog on the screen: a 1080-wide screen and an 800-wide dialog shift it
			// right by (1080 - 800) / 2 = 140.
			canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
		}
		File png = new File("target/daytracker-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to " + png.getAbsolutePath());
	}
}

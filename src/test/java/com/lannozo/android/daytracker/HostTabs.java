package com.lannozo.android.daytracker;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The host's part of DayTrackerTabs' tabs, named in robolectric.properties. Robolectric replaces
 * TabActivity and TabHost with shadows that keep no tab content and cannot start a tab's activity
 * through LocalActivityManager. These shadows let the framework's own TabActivity and TabHost run,
 * and start each tab's activity with Robolectric, as the phone's ActivityThread would, handing
 * its window to the TabHost and pausing the tab that is left.
 */
public class HostTabs {

	@Implements(TabActivity.class)
	public static class FrameworkTabActivity extends ShadowActivity {
	}

	@Implements(TabHost.class)
	public static class FrameworkTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class FrameworkTabSpec {
	}

	@Implements(LocalActivityManager.class)
	public static class TabActivityManager {
		@RealObject
		private LocalActivityManager manager;
		private final Map<String, ActivityController<? extends Activity>> started = new LinkedHashMap<>();
		private ActivityController<? extends Activity> current;
		private boolean resumed;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			ActivityController<? extends Activity> controller = started.get(id);
			if (controller == null) {
				Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				controller = Robolectric.buildActivity(type, intent);
				Activity parent = ReflectionHelpers.getField(manager, "mParent");
				// As embedded in the tab content, the tab's window has no title of its own.
				controller.get().getWindow().setContainer(parent.getWindow());
				controller.create().start().postCreate(null);
				started.put(id, controller);
			}
			if (resumed && current != controller) {
				if (current != null)
					current.pause();
				controller.resume();
			}
			current = controller;
			return controller.get().getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current == null ? null : current.get();
		}

		@Implementation
		protected Activity getActivity(String id) {
			ActivityController<? extends Activity> controller = started.get(id);
			return controller == null ? null : controller.get();
		}

		@Implementation
		protected void dispatchResume() {
			resumed = true;
			if (current != null)
				current.resume();
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			if (resumed && current != null)
				current.pause();
			resumed = false;
		}

		@Implementation
		protected void dispatchStop() {
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			for (ActivityController<? extends Activity> controller : started.values())
				controller.stop().destroy();
			started.clear();
			current = null;
		}
	}
}

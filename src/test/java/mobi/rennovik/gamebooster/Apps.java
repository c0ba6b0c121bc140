package mobi.rennovik.gamebooster;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.android.internal.view.menu.ActionMenuItemView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Test helpers: installed apps, the app's preferences, waiting on its threads, its menu. */
final class Apps {
	private Apps() {
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences sp() {
		// Mode 0 is MODE_PRIVATE; this is the file the app opens under Constants.SP_NAME.
		return context().getSharedPreferences(Constants.SP_NAME, 0);
	}

	/** Installs a package with a launcher activity and a bitmap icon. */
	static void install(String pkgName, String label) {
		PackageManager pm = context().getPackageManager();
		PackageInfo info = new PackageInfo();
		info.packageName = pkgName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkgName;
		// The label is read from here, with no string resource needed.
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(pm).installPackage(info);
		ComponentName main = new ComponentName(pkgName, pkgName + ".Main");
		// The launcher activity and filter make the package show up in ACTION_MAIN /
		// CATEGORY_LAUNCHER queries.
		shadowOf(pm).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(pm).addIntentFilterForActivity(main, filter);
		// A BitmapDrawable, so the icon can be taken as a Bitmap for grid rows and shortcuts.
		shadowOf(pm).setApplicationIcon(pkgName, new BitmapDrawable(context().getResources(),
				Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
	}

	/**
	 * Hands a package broadcast to the receivers the manifest registered for its action, as the
	 * system does; Robolectric keeps their actions but not their "package" data scheme.
	 */
	static void deliver(Intent intent) {
		for (ShadowApplication.Wrapper wrapper : shadowOf((Application) context()).getRegisteredReceivers()) {
			// Matches on the action alone, so every receiver for the action gets the intent
			// whatever its data.
			if (wrapper.intentFilter.hasAction(intent.getAction())) {
				wrapper.broadcastReceiver.onReceive(context(), intent);
			}
		}
	}

	/** An AppInfo as the picker builds one: package name and label. */
	static AppInfo app(String pkgName, String label) {
		AppInfo info = new AppInfo();
		info.setPkgName(pkgName);
		info.setAppLabel(label);
		return info;
	}

	/** Stores a row in the grid's database, as the picker's Save does. */
	static void store(String pkgName, String label) {
		new AppDBHelper(context()).insert(app(pkgName, label));
	}

	/** Sets the running processes, one a package, all in the background but the foreground one. */
	static void running(String foreground, String... pkgNames) {
		List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<ActivityManager.RunningAppProcessInfo>();
		for (String pkgName : pkgNames) {
			ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
			// processName and pkgList both carry the package, so a lookup by either finds it.
			process.processName = pkgName;
			process.pkgList = new String[] { pkgName };
			// CACHED counts as background; only the named package is foreground.
			process.importance = pkgName.equals(foreground)
					? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
					: ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
			processes.add(process);
		}
		shadowOf((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
	}

	/** Runs the main looper until the condition holds, while the app's threads work. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// 500 rounds with a 10 ms sleep each give the 5 s named in the failure message.
		for (int i = 0; i < 500; i++) {
			// Advances the paused main looper's clock so posted and delayed UI work runs, while
			// the sleep gives background threads real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("condition not met in 5 s");
	}

	/** The main screen after a launch that is not the first: the apps scanned, the grid loaded. */
	static GameBoosterActivity mainScreen(String... pkgNames) throws Exception {
		// Presetting the scanned package set and switching the online check off is what makes this
		// a later launch.
		SharedPreferencesHandler.setShouldCheckAppsOnline(context(), false);
		SharedPreferencesHandler.putStringSet(sp(), Constants.SP_ALL_APP_PACKAGE_NAME, new HashSet<String>(Arrays.asList(pkgNames)));
		final GameBoosterActivity activity = Robolectric.buildActivity(GameBoosterActivity.class).setup().get();
		// A loaded grid holds at least the add tile, so a count above 0 means loading has
		// finished.
		waitFor(() -> grid(activity).getCount() > 0);
		return activity;
	}

	static GridView gridOf(Activity activity) {
		return (GridView) activity.findViewById(R.id.selectApps);
	}

	private static ListAdapter grid(Activity activity) {
		ListAdapter adapter = gridOf(activity).getAdapter();
		// Until the grid has an adapter, it counts as empty.
		return adapter != null ? adapter : new ArrayAdapter<String>(context(), 0);
	}

	/** Selects an action bar or overflow item as the framework does when it is tapped. */
	static void clickMenu(Activity activity, int id) {
		// FEATURE_OPTIONS_PANEL routes the item to the options-menu handling, as a tap would.
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(activity, id));
	}

	/** The action bar's item with this id, or null. */
	static MenuItem menuItem(Activity activity, int id) {
		return find(activity.getWindow().getDecorView(), id);
	}

	private static MenuItem find(View view, int id) {
		// Items in an action item's sub-menu have no view of their own, so they are searched
		// through that parent.
		if (view instanceof ActionMenuItemView) {
			MenuItem item = ((ActionMenuItemView) view).getItemData();
			if (item.getItemId() == id) {
				return item;
			}
			for (int i = 0; item.getSubMenu() != null && i < item.getSubMenu().size(); i++) {
				if (item.getSubMenu().getItem(i).getItemId() == id) {
					return item.getSubMenu().getItem(i);
				}
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				MenuItem item = find(((ViewGroup) view).getChildAt(i), id);
				if (item != null) {
					return item;
				}
			}
		}
		// Null when no action item in the tree has the id, and clickMenu passes that null on.
		return null;
	}
}

/*
 * Starts the main screen the way another app would, passing a referer and an ignore list as
 * extras. In this plug-in mode the test expects the up arrow to show and menu item 1 to be hidden.
 * It also expects killProcesses to skip the caller, the ignored package and the game passed in,
 * and Up to finish the screen. The plug-in state sits in static fields of GameBoosterActivity, so
 * the @After method resets them; otherwise later tests in the same JVM would start in plug-in
 * mode.
 */
package mobi.rennovik.gamebooster;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** GameBoosterActivity started by another app with the extras "referer" and "ignore_list". */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KillRecorder.class)
public class PlugInTest {

	@After
	public void endPlugInMode() {
		// The fields are set by name through reflection, so renaming them in GameBoosterActivity
		// breaks this only at run time.
		ReflectionHelpers.setStaticField(GameBoosterActivity.class, "isPlugIn", false);
		ReflectionHelpers.setStaticField(GameBoosterActivity.class, "mReferer", null);
		ReflectionHelpers.setStaticField(GameBoosterActivity.class, "mIgnoreList", null);
	}

	@Test
	public void plugInShowsUpHidesFeaturedAndSparesTheCaller() throws Exception {
		// All four packages are installed and running. Caller is the referer, music is on the
		// ignore list and racer is the game passed to killProcesses, so notes is the only one
		// expected to be killed.
		String[] scanned = { "com.example.caller", "com.example.music", "com.example.notes", "com.example.racer" };
		for (String pkgName : scanned) {
			Apps.install(pkgName, pkgName);
		}
		Apps.running(null, scanned);
		SharedPreferencesHandler.setShouldCheckAppsOnline(Apps.context(), false);
		SharedPreferencesHandler.putStringSet(Apps.sp(), Constants.SP_ALL_APP_PACKAGE_NAME, new HashSet<String>(Arrays.asList(scanned)));
		Intent launch = new Intent(Apps.context(), GameBoosterActivity.class).putExtra("referer", "com.example.caller")
				.putExtra("ignore_list", new String[] { "com.example.music" });
		final GameBoosterActivity main = Robolectric.buildActivity(GameBoosterActivity.class, launch).setup().get();
		Apps.waitFor(() -> Apps.menuItem(main, 5) != null);

		assertTrue((main.getActionBar().getDisplayOptions() & android.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
		assertNull("Featured is hidden", Apps.menuItem(main, 1));

		// The recorder's static list still holds whatever the screen's startup recorded, so it is
		// emptied just before the call being checked.
		KillRecorder.killed.clear();
		GameBoosterActivity.killProcesses(main, "com.example.racer");
		assertEquals(Collections.singletonList("com.example.notes"), KillRecorder.killed);

		main.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL,
				new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
		assertTrue("up closes the screen", main.isFinishing());
	}
}

/*
 * Covers the first start of the main screen when the user declines the online check. With two apps
 * installed, the activity opens a dialog asking whether to check apps online, and the test clicks
 * its negative button. It then expects four things: the stored package set holds both apps plus
 * the booster's own package, the online check is switched off, the vendor server was never asked,
 * and the guide with its add hint shows over a grid holding one entry.
 */
package mobi.rennovik.gamebooster;

import android.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest {
	@Rule
	public final VendorRule vendor = new VendorRule();

	@Test
	public void denyStoresInstalledAppsAndShowsTheGuide() throws Exception {
		Apps.install("com.example.racer", "Racer");
		Apps.install("com.example.notes", "Notes");
		final GameBoosterActivity activity = Robolectric.buildActivity(GameBoosterActivity.class).setup().get();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.title_ask_if_check_apps_online), shadowOf(dialog).getTitle());
		// Item 5 starts disabled. The test waits for it to turn enabled after the click, so the
		// checks below run only once that change has happened.
		assertFalse(Apps.menuItem(activity, 5).isEnabled());

		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Apps.waitFor(() -> Apps.menuItem(activity, 5).isEnabled());

		assertEquals(new HashSet<>(Arrays.asList("com.example.racer", "com.example.notes", "mobi.rennovik.gamebooster")),
				SharedPreferencesHandler.getStringSet(Apps.sp(), Constants.SP_ALL_APP_PACKAGE_NAME, null));
		assertFalse(SharedPreferencesHandler.shouldCheckAppsOnline(activity));
		// The server logs each package it is asked about, so an empty log shows that the decline
		// path sent no category request.
		assertTrue("deny sends nothing", vendor.server.askedPackages().isEmpty());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.guide_layout).getVisibility());
		assertEquals(activity.getString(R.string.add_desc), ((TextView) activity.findViewById(R.id.app_desc)).getText().toString());
		assertEquals(1, ((GridView) activity.findViewById(R.id.selectApps)).getAdapter().getCount());
	}
}

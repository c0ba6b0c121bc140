/*
 * Covers what happens once the user accepts the online check. The positive button on the
 * first-launch dialog makes the app post every installed package to the local category server. The
 * app then files each package into the game set or the no-category set from the answers, and a
 * second launch right after posts nothing. The second test turns the check on and seeds the stored
 * sets. It then expects PackageReceiver to ask only about a newly added package and add it to the
 * game set.
 */
package mobi.rennovik.gamebooster;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The category server, asked by the main screen and by PackageReceiver once the user accepted. */
@RunWith(RobolectricTestRunner.class)
public class OnlineCheckTest {
	@Rule
	public final VendorRule vendor = new VendorRule();

	@Test
	public void acceptSendsTheInstalledAppsOnceInThreeDays() throws Exception {
		Apps.install("com.example.racer", "Racer");
		Apps.install("com.example.notes", "Notes");
		Robolectric.buildActivity(GameBoosterActivity.class).setup();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waiting for the no-category key to exist keeps the assertions after the point where the
		// answers are written.
		Apps.waitFor(() -> Apps.sp().contains(Constants.SP_NO_CATEGORY));

		assertEquals(new HashSet<>(Arrays.asList("com.example.racer", "com.example.notes", "mobi.rennovik.gamebooster")),
				new HashSet<>(vendor.server.askedPackages()));
		// Only racer is expected as a game. Notes and the booster itself fall into no-category,
		// and the server answers -1 for any package its categories file does not list.
		assertEquals(Collections.singleton("com.example.racer"),
				SharedPreferencesHandler.getStringSet(Apps.sp(), Constants.SP_GAME_PACKAGE_NAME, null));
		assertEquals(new HashSet<>(Arrays.asList("com.example.notes", "mobi.rennovik.gamebooster")),
				SharedPreferencesHandler.getStringSet(Apps.sp(), Constants.SP_NO_CATEGORY, null));

		Robolectric.buildActivity(GameBoosterActivity.class).setup();
		// When no request should happen there is nothing to wait on, so a fixed pause gives a
		// stray request time to arrive. A count still at 3 means the server saw only the first
		// launch's three packages.
		Thread.sleep(300);
		assertEquals("a second launch within three days sends nothing", 3, vendor.server.askedPackages().size());
	}

	@Test
	public void packageReceiverClassifiesAnInstalledGame() throws Exception {
		// The setup mirrors an earlier accepted check: online checking is on and racer is already
		// known as installed and as a game, so kart is the only new package.
		SharedPreferencesHandler.setShouldCheckAppsOnline(Apps.context(), true);
		SharedPreferencesHandler.putStringSet(Apps.sp(), Constants.SP_ALL_APP_PACKAGE_NAME, Collections.singleton("com.example.racer"));
		SharedPreferencesHandler.putStringSet(Apps.sp(), Constants.SP_GAME_PACKAGE_NAME, Collections.singleton("com.example.racer"));
		Apps.install("com.example.kart", "Kart");

		Apps.deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.kart")));
		// The game set reaching two members, racer plus kart, is the sign that the receiver stored
		// its answer.
		Apps.waitFor(() -> SharedPreferencesHandler.getStringSet(Apps.sp(), Constants.SP_GAME_PACKAGE_NAME, null).size() == 2);

		assertEquals(Collections.singletonList("com.example.kart"), vendor.server.askedPackages());
		assertTrue(SharedPreferencesHandler.getStringSet(Apps.sp(), Constants.SP_GAME_PACKAGE_NAME, null).contains("com.example.kart"));
	}
}

/*
 * Drives PackageReceiver with package-added and package-removed broadcasts. An added package joins
 * the installed set and is dropped from the stored recommended games, and an open main screen
 * moves its recommend panel on to the next game. A removal drops the package from the installed,
 * game and no-category sets and deletes its database row. When the broadcast flags a replacement,
 * nothing is removed. A set left empty reads back as null.
 */
package mobi.rennovik.gamebooster;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.google.gson.Gson;

import mobi.rennovik.common.RecommendApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class PackageReceiverTest {
	@Rule
	public final VendorRule vendor = new VendorRule();

	@Test
	public void installedRecommendedGameLeavesTheListAndTheOpenMainScreen() throws Exception {
		// Seeds two recommended games as the JSON stored under "recommendGames". It also sets the
		// same boostCount of 1 that RecommendedGamesTest sets before it sees the panel.
		Apps.sp().edit().putLong("boostCount", 1).putString("recommendGames", new Gson().toJson(Arrays.asList(
				new RecommendApp("com.example.galaxy", "Galaxy Run", "", "", "", ""),
				new RecommendApp("com.example.tower", "Tower Blocks", "", "", "", "")))).commit();
		final GameBoosterActivity main = Apps.mainScreen("com.example.racer");
		final TextView title = (TextView) main.findViewById(R.id.game_title);
		Apps.waitFor(() -> "Galaxy Run".equals(title.getText().toString()));

		// Installing and announcing Galaxy Run should take it off the stored list and off the
		// panel, leaving Tower Blocks as the title and one entry in main.recommendApps.
		Apps.install("com.example.galaxy", "Galaxy Run");
		Apps.deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.galaxy")));

		// The set holds racer, the package mainScreen was given, plus the newly added galaxy.
		assertEquals(new HashSet<String>(Arrays.asList("com.example.racer", "com.example.galaxy")),
				SharedPreferencesHandler.getStringSet(Apps.sp(), Constants.SP_ALL_APP_PACKAGE_NAME, null));
		assertFalse(Apps.sp().getString("recommendGames", "").contains("com.example.galaxy"));
		Apps.waitFor(() -> "Tower Blocks".equals(title.getText().toString()));
		assertEquals(1, main.recommendApps.size());
	}

	@Test
	public void removedPackageLeavesEveryListAndTheDatabase() {
		SharedPreferencesHandler.putStringSet(Apps.sp(), Constants.SP_ALL_APP_PACKAGE_NAME,
				new HashSet<String>(Arrays.asList("com.example.racer", "com.example.notes")));
		SharedPreferencesHandler.putStringSet(Apps.sp(), Constants.SP_GAME_PACKAGE_NAME,
				new HashSet<String>(Arrays.asList("com.example.racer", "com.example.kart")));
		SharedPreferencesHandler.putStringSet(Apps.sp(), Constants.SP_NO_CATEGORY, Collections.singleton("com.example.notes"));
		Apps.store("com.example.racer", "Racer");
		AppDBHelper db = new AppDBHelper(Apps.context());

		// EXTRA_REPLACING marks the removal half of an update, so the single stored row must still
		// be counted afterwards.
		Apps.deliver(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.racer"))
				.putExtra(Intent.EXTRA_REPLACING, true));
		assertEquals("an update keeps everything", 1, db.getAppInfoCount());

		Apps.deliver(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.racer")));
		Apps.deliver(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.notes")));
		// After both removals the installed set is empty and reads back as null. Kart stays in the
		// game set because it was never removed.
		assertEquals(null, SharedPreferencesHandler.getStringSet(Apps.sp(), Constants.SP_ALL_APP_PACKAGE_NAME, null));
		assertEquals(Collections.singleton("com.example.kart"),
				SharedPreferencesHandler.getStringSet(Apps.sp(), Constants.SP_GAME_PACKAGE_NAME, null));
		assertEquals(null, SharedPreferencesHandler.getStringSet(Apps.sp(), Constants.SP_NO_CATEGORY, null));
		assertEquals(0, db.getAppInfoCount());
	}
}

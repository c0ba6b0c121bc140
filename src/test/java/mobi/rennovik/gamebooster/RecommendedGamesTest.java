/*
 * Checks the recommend panel fed by the local app server's featured feed. With online checking off
 * and a boost count of 1, the main screen shows the first game's title, description and saved
 * icon. It also stores the feed's games while leaving out installed apps. Clicking the icon opens
 * a direct download link for the first game and a market page for the second. Next and prev step
 * through the two games, wrapping at both ends.
 */
package mobi.rennovik.gamebooster;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecommendedGamesTest {
	@Rule
	public final VendorRule vendor = new VendorRule();

	@Test
	public void feedFillsTheRecommendPanel() throws Exception {
		Apps.install("com.example.chess", "Pocket Chess");
		SharedPreferencesHandler.setShouldCheckAppsOnline(Apps.context(), false);
		Apps.sp().edit().putLong("boostCount", 1).commit();
		final GameBoosterActivity activity = Robolectric.buildActivity(GameBoosterActivity.class).setup().get();
		final TextView title = (TextView) activity.findViewById(R.id.game_title);
		// The title is filled in the background, so the test waits until it has any text before
		// checking it.
		Apps.waitFor(() -> title.getText().length() > 0);

		assertEquals(View.VISIBLE, activity.findViewById(R.id.recommend_layout).getVisibility());
		assertEquals("Galaxy Run", title.getText().toString());
		assertEquals("Race through the stars.", ((TextView) activity.findViewById(R.id.game_desc)).getText().toString());
		// The icon is expected in the files directory, named after its package with "_icon.png"
		// appended.
		assertTrue(new File(activity.getFilesDir(), "com.example.galaxy_icon.png").length() > 0);
		String stored = Apps.sp().getString("recommendGames", "");
		assertTrue(stored.contains("com.example.tower"));
		// Chess is installed before launch, so it must not appear in the stored list.
		assertFalse("installed apps are left out", stored.contains("com.example.chess"));

		activity.findViewById(R.id.gameIcon).performClick();
		assertEquals("http://app.vendor.example/download/galaxy.apk",
				shadowOf(activity).getNextStartedActivity().getDataString());

		// With two games, next from Tower Blocks comes back to Galaxy Run and prev from Galaxy Run
		// goes to Tower Blocks.
		activity.findViewById(R.id.btn_next).performClick();
		Apps.waitFor(() -> "Tower Blocks".equals(title.getText().toString()));
		activity.findViewById(R.id.gameIcon).performClick();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertTrue(market.getDataString().startsWith("market://details?id=com.example.tower"));

		activity.findViewById(R.id.btn_next).performClick();
		Apps.waitFor(() -> "Galaxy Run".equals(title.getText().toString()));
		activity.findViewById(R.id.btn_prev).performClick();
		Apps.waitFor(() -> "Tower Blocks".equals(title.getText().toString()));
	}
}

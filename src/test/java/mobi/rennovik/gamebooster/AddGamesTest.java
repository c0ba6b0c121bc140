/*
 * Drives the path from the main screen's grid to the app picker and back, then tests the picker's
 * adapter on its own. The first test marks one installed package as a game and opens the picker
 * through menu item 5. It filters, checks and saves, then reopens and cancels to show nothing more
 * is stored; loading and saving run off the main thread, so each check waits through Apps.waitFor.
 * The second opens the picker with the main screen's static lists cleared and a styled label. The
 * third checks the adapter's sort, filter and remove without an activity.
 */
package mobi.rennovik.gamebooster;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddGamesTest {

	@Test
	public void pickerAddsTheCheckedAppsToTheGrid() throws Exception {
		Apps.install("com.example.racer", "Zed Racer");
		Apps.install("com.example.notes", "Alpha Notes");
		Apps.install("com.example.mail", "Mail");
		// Racer is recorded as a game, which puts it first in the picker although its label sorts
		// last.
		SharedPreferencesHandler.putStringSet(Apps.sp(), Constants.SP_GAME_PACKAGE_NAME, Collections.singleton("com.example.racer"));
		GameBoosterActivity main = Apps.mainScreen("com.example.racer", "com.example.notes", "com.example.mail");
		// The database is empty, so the grid holds only the tile for adding apps.
		assertEquals("only the add tile", 1, Apps.gridOf(main).getCount());

		Apps.clickMenu(main, 5);
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		final AppListActivity picker = Robolectric.buildActivity(AppListActivity.class, pick).setup().get();
		final ListView list = (ListView) picker.findViewById(R.id.all_app_listView);
		// The list fills on another thread; all three installed apps must appear.
		Apps.waitFor(() -> list.getCount() == 3);
		assertEquals(Arrays.asList("Zed Racer", "Alpha Notes", "Mail"), labels(list));
		assertTrue(((AppInfo) list.getItemAtPosition(0)).isGame());

		EditText filter = (EditText) picker.findViewById(R.id.app_name_filter);
		// Case is ignored: "MA" keeps "Mail" and drops the other two labels.
		filter.setText("MA");
		assertEquals(Collections.singletonList("Mail"), labels(list));
		picker.findViewById(R.id.clear_filter).performClick();
		assertEquals("", filter.getText().toString());
		assertEquals(3, list.getCount());

		// Tapping item 1 twice checks it and then unchecks it, leaving only item 0 in selectApps.
		shadowOf(list).performItemClick(0);
		shadowOf(list).performItemClick(1);
		shadowOf(list).performItemClick(1);
		Apps.waitFor(() -> AppListActivity.selectApps.size() == 1);
		assertTrue(((AppInfo) list.getItemAtPosition(0)).isSelect());

		picker.findViewById(R.id.save).performClick();
		// Saving shows the delete_desc toast and closes the picker; the grid then holds Zed Racer
		// plus the add tile.
		assertEquals(picker.getString(R.string.delete_desc), ShadowToast.getTextOfLatestToast());
		assertTrue(picker.isFinishing());
		Apps.waitFor(() -> Apps.gridOf(main).getCount() == 2);
		assertEquals("Zed Racer", ((AppInfo) Apps.gridOf(main).getItemAtPosition(0)).getAppLabel());
		assertEquals("saved apps leave the picker's list", 2, GameBoosterActivity.appListAdapter.getCount());

		// A second picker from the same intent: a tapped item followed by Cancel must leave the
		// database at the one saved row.
		final AppListActivity again = Robolectric.buildActivity(AppListActivity.class, pick).setup().get();
		shadowOf((ListView) again.findViewById(R.id.all_app_listView)).performItemClick(0);
		again.findViewById(R.id.cancel).performClick();
		// Gives any write on a background thread time to land before the count is read.
		Thread.sleep(200);
		assertEquals("cancel stores nothing", 1, new AppDBHelper(main).getAppInfoCount());
	}

	@Test
	public void pickerOpenedBeforeTheMainScreenListsAppsWithStyledLabels() throws Exception {
		Apps.install("com.example.racer", "Racer");
		// A launcher entry whose label is a bold SpannableString, added straight to the package
		// manager's resolve list.
		ResolveInfo styled = new ResolveInfo();
		styled.activityInfo = new ActivityInfo();
		styled.activityInfo.packageName = "com.example.styled";
		styled.activityInfo.applicationInfo = new ApplicationInfo();
		SpannableString label = new SpannableString("Styled");
		label.setSpan(new StyleSpan(Typeface.BOLD), 0, label.length(), 0);
		styled.nonLocalizedLabel = label;
		shadowOf(Apps.context().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), styled);
		// Clearing these static fields makes the picker start as if the main screen had never
		// built them.
		GameBoosterActivity.appListAdapter = null;
		GameBoosterActivity.appInfosList = null;
		Intent pick = new Intent().putStringArrayListExtra("selectAppsPkgName", new ArrayList<String>());
		AppListActivity picker = Robolectric.buildActivity(AppListActivity.class, pick).setup().get();
		final ListView list = (ListView) picker.findViewById(R.id.all_app_listView);
		// The adapter itself is set later, so the test waits both for it to exist and for the
		// count.
		Apps.waitFor(() -> list.getAdapter() != null && list.getCount() == 2);
		// Labels come back as plain text in name order, the styled one included.
		assertEquals(Arrays.asList("Racer", "Styled"), labels(list));
	}

	@Test
	public void adapterPutsGamesFirstThenSortsAndFiltersByName() {
		List<AppInfo> apps = new ArrayList<AppInfo>();
		// The adapter is an inner class, so a bare AppListActivity serves as its outer instance.
		AppListBaseAdapter adapter = new AppListActivity().new AppListAdapter(Apps.context(), apps);
		adapter.add(app("beta", false), false);
		adapter.add(app("Zulu", true), true);
		adapter.add(app("alpha", false), false);
		adapter.add(app("Kilo", true), true);

		// Games form the first group, and within each group names sort ignoring case, so Kilo
		// precedes Zulu and alpha precedes beta.
		adapter.sort(AppListBaseAdapter.SORT_BY_NAME_ASC);
		assertEquals(Arrays.asList("Kilo", "Zulu", "alpha", "beta"), labels(adapter));
		// Descending order reverses each group but keeps the games first.
		adapter.sort(AppListBaseAdapter.SORT_BY_NAME_DESC);
		assertEquals(Arrays.asList("Zulu", "Kilo", "beta", "alpha"), labels(adapter));
		// "L" matches Zulu, Kilo and alpha ignoring case; beta has no l and drops out, and the
		// descending order stays.
		adapter.filter("L");
		assertEquals(Arrays.asList("Zulu", "Kilo", "alpha"), labels(adapter));
		// Each app here has the same package name and label, so Kilo goes whichever of the two
		// remove matches.
		adapter.remove("Kilo");
		assertEquals(Arrays.asList("Zulu", "alpha"), labels(adapter));
		// The backing list loses Kilo too and is ordered alphabetically ignoring case, with no
		// games-first grouping.
		assertEquals("the full list stays in label order", Arrays.asList("alpha", "beta", "Zulu"), labels(apps));
	}

	private static AppInfo app(String label, boolean game) {
		AppInfo info = Apps.app(label, label);
		info.setGame(game);
		return info;
	}

	/**
	 * Labels in the adapter's current visible order, after any sort or filter.
	 */
	private static List<String> labels(android.widget.Adapter adapter) {
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			labels.add(((AppInfo) adapter.getItem(i)).getAppLabel());
		}
		return labels;
	}

	private static List<String> labels(ListView list) {
		return labels(list.getAdapter());
	}

	private static List<String> labels(List<AppInfo> apps) {
		List<String> labels = new ArrayList<String>();
		for (AppInfo app : apps) {
			labels.add(app.getAppLabel());
		}
		return labels;
	}
}

/*
 * Covers a boost started from the grid and the running-app filter behind it. Before each test, six
 * packages are installed and set running, five of them listed as scanned, with mail in the
 * foreground and home given a launcher filter. KillRecorder, installed as a shadow, collects the
 * killed packages. The first test taps the stored game, runs BoostingActivity and checks the boost
 * count, the sent result, the killed apps, the launch delay and the result that closes the main
 * screen. The second boosts a stored package that is not installed; the third calls
 * getRunningTaskList directly.
 */
package mobi.rennovik.gamebooster;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = KillRecorder.class)
public class BoostTest {
	private static final String[] SCANNED = { "com.example.racer", "com.example.notes", "com.example.mail",
			"com.example.home", "com.android.alarmclock" };

	@Before
	public void runningApps() {
		for (String pkgName : SCANNED) {
			Apps.install(pkgName, pkgName);
		}
		Apps.install("com.example.unscanned", "Unscanned");
		// A HOME category filter marks this package as a launcher, one kind of app the running
		// list leaves out.
		ComponentName home = new ComponentName("com.example.home", "com.example.home.Home");
		PackageManager pm = Apps.context().getPackageManager();
		shadowOf(pm).addActivityIfNotPresent(home);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_HOME);
		shadowOf(pm).addIntentFilterForActivity(home, filter);

		// The first argument is the foreground package; every other listed process is cached in
		// the background.
		Apps.running("com.example.mail", "com.example.racer", "com.example.notes", "com.example.mail",
				"com.example.home", "com.android.alarmclock", "com.example.unscanned");
		// The list is static, so it is emptied before each test.
		KillRecorder.killed.clear();
	}

	@Test
	public void tapBoostsAndLaunchesTheGame() throws Exception {
		Apps.store("com.example.racer", "Racer");
		GameBoosterActivity main = Apps.mainScreen(SCANNED);
		// One stored game plus the add tile.
		Apps.waitFor(() -> Apps.gridOf(main).getCount() == 2);

		shadowOf(Apps.gridOf(main)).performItemClick(0);
		Intent boost = shadowOf(main).getNextStartedActivity();
		assertEquals("com.example.racer", boost.getStringExtra("pkgName"));
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// 400 << 20 is 400 MB, that is 419430400 bytes of available memory.
		memory.availMem = 400L << 20;
		shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		long start = System.nanoTime();
		final BoostingActivity boosting = Robolectric.buildActivity(BoostingActivity.class, boost).setup().get();

		// The first boost raises boostCount from 0 to 1.
		assertEquals(1, Apps.sp().getLong("boostCount", 0));
		assertTrue("the first boost's result is sent", ShadowLog.getLogsForTag("EasyTracker").stream()
				.anyMatch(log -> log.msg.startsWith("send ") && log.msg.contains("boost_result")));
		// Only notes is killed, even though getRunningTaskList, checked below, also returns
		// alarmclock.
		assertEquals(Collections.singletonList("com.example.notes"), KillRecorder.killed);
		Apps.waitFor(() -> boosting.isFinishing());
		// Allows 10 ms of slack on the 600 ms wait.
		assertTrue("the launch waits for the fourth tick, 600 ms in", System.nanoTime() - start >= 590_000_000L);
		assertEquals("com.example.racer", shadowOf(boosting).getNextStartedActivity().getPackage());
		assertEquals(4, shadowOf(boosting).getResultCode());

		// Feeds the boost's result back into the main screen, as the framework would.
		shadowOf(main).receiveResult(boost, shadowOf(boosting).getResultCode(), shadowOf(boosting).getResultIntent());
		assertTrue("kill_self closes the main screen", main.isFinishing());
	}

	@Test
	public void uninstalledAppOffersToDeleteItsEntry() throws Exception {
		// Stored in the grid's database but never installed.
		Apps.store("com.example.gone", "Gone");
		final AppDBHelper db = new AppDBHelper(Apps.context());
		BoostingActivity boosting = Robolectric.buildActivity(BoostingActivity.class,
				new Intent(Apps.context(), BoostingActivity.class).putExtra("pkgName", "com.example.gone")).setup().get();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(boosting.getString(R.string.delete_uninstalled_app_icon), shadowOf(dialog).getMessage());
		// Confirming deletes the row on another thread and closes the boosting screen.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Apps.waitFor(() -> !db.isExistAppByPkgName("com.example.gone"));
		assertTrue(boosting.isFinishing());
	}

	@Test
	public void runningTaskListKeepsOnlyScannedBackgroundApps() {
		GameBoosterActivity.appPkgNames = new HashSet<String>(Arrays.asList(SCANNED));
		// mail is in the foreground, home is a launcher, racer is the app being started and
		// unscanned was never scanned.
		assertEquals(new HashSet<String>(Arrays.asList("com.example.notes", "com.android.alarmclock")),
				new HashSet<String>(GameBoosterActivity.getRunningTaskList(Apps.context(), "com.example.racer")));
		GameBoosterActivity.appPkgNames = null;
		assertTrue("nothing before the scan", GameBoosterActivity.getRunningTaskList(Apps.context(), "x").isEmpty());
	}
}

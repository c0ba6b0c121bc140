/*
 * Serves VersionChecker a JSON feed written into a temporary folder, then checks what it keeps and
 * what it reports. The first test reads six entries with a limit of two. The second sets the
 * installed version code to 0 and checks two things: a null listener still lets recommendations be
 * saved, and a threaded update check reports exactly one update by the time the package
 * notification releases its latch.
 */
package mobi.rennovik.common;

import android.content.Context;
import android.preference.PreferenceManager;

import mobi.rennovik.gamebooster.VendorRule;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules VersionChecker's feed rests on, against the stand-in serving a feed of this test's own. */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckerTest {
	/**
	 * Static and created inside feed() itself, because the rule's field initializer below runs
	 * before any JUnit rule could prepare a folder.
	 */
	private static final TemporaryFolder data = new TemporaryFolder();

	@Rule
	public final VendorRule vendor = new VendorRule(feed());

	private static File feed() {
		try {
			data.create();
			File images = data.newFolder("images");
			Files.copy(new File("stubs/vendor/images/galaxy_icon.png").toPath(), new File(images, "icon.png").toPath(),
					StandardCopyOption.REPLACE_EXISTING);
			// Template slots are the package name, the icon file name and extra members; the third
			// slot is either empty or a member such as min_sdk_version.
			String app = "{\"package_name\":\"%s\",\"title\":\"t\",\"description\":\"d\",\"download_url\":\"\","
					+ "\"promotion_image_url\":\"\",\"icon_url\":\"https://app.vendor.example/images/%s\"%s}";
			// Order matters: the three entries meant to be dropped come first, so with a limit of
			// 2 only a and b survive, and c shows the limit cut the list.
			String apps = "[" + String.format(app, "com.example.future", "icon.png", ",\"min_sdk_version\":99") + ","
					+ String.format(app, "../escape", "icon.png", "") + ","
					+ String.format(app, "com.example.broken", "missing.png", "") + ","
					+ String.format(app, "com.example.a", "icon.png", "") + ","
					+ String.format(app, "com.example.b", "icon.png", "") + ","
					+ String.format(app, "com.example.c", "icon.png", "") + "]";
			// The feed is written as apps.json at the folder's root, next to the images folder
			// that holds icon.png.
			Files.write(new File(data.getRoot(), "apps.json").toPath(), apps.getBytes(StandardCharsets.UTF_8));
			return data.getRoot();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void feedRules() {
		Context context = RuntimeEnvironment.getApplication();
		Recorder listener = new Recorder();
		// With a limit of 2, three of the six entries are rejected and three remain, so the limit
		// alone drops com.example.c.
		new VersionChecker(context, listener, false).checkUpdateAndRecommend(context, 2);

		// min_sdk_version above the device, an icon path outside the files folder and an icon that
		// fails to download are left out; at most "limit" apps are kept.
		assertEquals(Arrays.asList("com.example.a", "com.example.b"), listener.saved);
		// Kept icons are written into the files folder as the package name followed by
		// "_icon.png".
		assertTrue(new File(context.getFilesDir(), "com.example.a_icon.png").length() > 0);
		// "../escape" joined the same way would land in the files folder's parent; no file may
		// appear there.
		assertFalse(new File(context.getFilesDir().getParentFile(), "escape_icon.png").exists());
	}

	@Test
	public void newerVersionReachesNoListenerAndAnUpdateCheckAlone() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Version code 0 makes any version the feed offers newer than the installed app.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionCode = 0;
		// A null listener must not stop the recommendations from being stored under
		// recommend_strings.
		new VersionChecker(context, null, false).checkUpdateAndRecommend(context, 1);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getString("recommend_strings", "")
				.contains("com.example.a"));

		Recorder listener = new Recorder();
		// The check runs on another thread; the test waits for the latch that
		// onPkgUpdateNotifcation counts down, and by then hasUpdate must have run exactly once.
		new VersionChecker(context, listener, false).checkUpdateinThread(true, false);
		assertTrue(listener.done.await(5, TimeUnit.SECONDS));
		assertEquals(1, listener.updates.get());
	}

	/** Records what a checker reports. */
	private static class Recorder implements CheckerEventListener {
		/**
		 * Package names in the order onSavedRecommendAppData delivered them.
		 */
		final List<String> saved = new ArrayList<String>();
		final AtomicInteger updates = new AtomicInteger();
		/**
		 * Released by the package update notification, so the test can wait on the background
		 * check.
		 */
		final CountDownLatch done = new CountDownLatch(1);

		public void noUpdateNotification() {
		}

		public void hasUpdate(JSONObject js) {
			updates.incrementAndGet();
		}

		public void onPkgUpdateNotifcation(List<String> pkgs) {
			done.countDown();
		}

		public void onFetchedData(JSONObject data) {
		}

		public void onFetchedRecommendApp(RecommendApp rApp) {
		}

		public void onSavedRecommendAppData(List<RecommendApp> rApps) {
			for (RecommendApp app : rApps) {
				saved.add(app.getPackageName());
			}
		}
	}
}

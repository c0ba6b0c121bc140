/*
 * Walks the options menu and the settings screen. Menu item 6 opens SettingActivity, whose rows
 * are checked in order. Row 0 toggles an ongoing notification that reopens the main screen, row 1
 * turns off kill-self so that a boost leaves the main screen open, and row 2 shows an about
 * dialog. The second test covers share text carrying the boost count, feedback through rating or
 * mail, and the help dialog. It ends with the featured apps web view, its link routing and its
 * JavaScript bridge.
 */
package mobi.rennovik.gamebooster;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ListView;

import mobi.rennovik.common.FeaturedAppsActivity;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndMenusTest {
	@Rule
	public final VendorRule vendor = new VendorRule();

	@Test
	public void settingsPostTheNotificationStoreKillSelfAndShowAbout() throws Exception {
		GameBoosterActivity main = Apps.mainScreen("com.example.racer");
		Apps.clickMenu(main, 6);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), open.getComponent().getClassName());
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, open).setup().get();
		ListView list = settings.getListView();
		NotificationManager nm = (NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE);

		// Row 0 acts as a switch: the first click posts one notification and the second cancels
		// it, so the count goes 1, then 0.
		shadowOf(list).performItemClick(0);
		assertEquals(1, shadowOf(nm).size());
		Notification notification = shadowOf(nm).getAllNotifications().get(0);
		// The notification must be ongoing, and its content intent must target
		// GameBoosterActivity.
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(GameBoosterActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		shadowOf(list).performItemClick(0);
		assertEquals("off cancels it", 0, shadowOf(nm).size());

		// A single click on row 1 must leave isKillSelf false before the boost runs.
		shadowOf(list).performItemClick(1);
		assertFalse(SettingActivity.isKillSelf(settings));
		Apps.install("com.example.racer", "Racer");
		final BoostingActivity boosting = Robolectric.buildActivity(BoostingActivity.class,
				new Intent().putExtra("pkgName", "com.example.racer")).setup().get();
		Apps.waitFor(() -> boosting.isFinishing());
		// BoostingActivity finishes on its own; the only check is that its result code is not 4.
		assertNotEquals("the boost leaves the main screen open", 4, shadowOf(boosting).getResultCode());

		shadowOf(list).performItemClick(2);
		Apps.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Game Booster\nVersion 1.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void menuSharesFeedbackHelpAndFeatured() throws Exception {
		// A boost count of 7 must appear in the share text as " 7 " with spaces around it, so a
		// count run into the neighbouring words fails.
		Apps.sp().edit().putLong("boostCount", 7).commit();
		GameBoosterActivity main = Apps.mainScreen("com.example.racer");

		Apps.clickMenu(main, 2);
		Intent share = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		String text = share.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains(" 7 ") && text.contains("details?id=mobi.rennovik.gamebooster"));

		Apps.clickMenu(main, 3);
		AlertDialog feedback = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button leads to the app's market page and the negative one to a mail to the
		// support address. The dialog is reopened for the second path because a button click
		// dismisses it.
		feedback.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// peekNextStartedActivity leaves the intent queued, so the getNextStartedActivity call
		// that follows still receives it.
		Apps.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals("http://market.android.com/details?id=mobi.rennovik.gamebooster",
				shadowOf(main).getNextStartedActivity().getDataString());
		Apps.clickMenu(main, 3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Apps.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent mail = shadowOf(main).getNextStartedActivity();
		assertEquals("mailto:" + main.getString(R.string.supportemail), mail.getDataString());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("--debug info--"));

		Apps.clickMenu(main, 7);
		assertEquals(main.getString(R.string.help_content), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		Apps.clickMenu(main, 1);
		Intent featured = shadowOf(main).getNextStartedActivity();
		FeaturedAppsActivity list = Robolectric.buildActivity(FeaturedAppsActivity.class, featured).setup().get();
		ViewGroup content = (ViewGroup) list.findViewById(android.R.id.content);
		WebView web = (WebView) content.getChildAt(0);
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.startsWith("https://app.example/featured_app_list_v4.php?package_name=mobi.rennovik.gamebooster"));
		// The web view client keeps https links inside the web view and hands plain http links to
		// another activity, so the last loaded page stays the https one.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://app.example/more.php");
		assertEquals("https://app.example/more.php", shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://app.example/plain.php");
		assertEquals("http://app.example/plain.php", shadowOf(list).getNextStartedActivity().getDataString());
		assertEquals("https://app.example/more.php", shadowOf(web).getLastLoadedUrl());

		Object bridge = shadowOf(web).getJavascriptInterface("android");
		// Page script can reach only public bridge methods annotated with @JavascriptInterface, so
		// every public method must carry the annotation.
		for (Method method : bridge.getClass().getDeclaredMethods()) {
			if (Modifier.isPublic(method.getModifiers())) {
				assertTrue(method.getName(), method.isAnnotationPresent(JavascriptInterface.class));
			}
		}
		// gotoMarket is invoked as page script would call it. The market link it opens must begin
		// with the details path for that package, followed by more query parameters.
		Method gotoMarket = bridge.getClass().getMethod("gotoMarket", String.class);
		gotoMarket.setAccessible(true);
		gotoMarket.invoke(bridge, "com.example.racer");
		String market = shadowOf(list).getNextStartedActivity().getDataString();
		assertTrue(market, market.startsWith("http://market.android.com/details?id=com.example.racer&"));
	}
}

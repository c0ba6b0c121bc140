/*
 * Starts TranslateActivity under Robolectric and checks its WebView. The page it loads carries the
 * app's package name, and links to other hosts go to an outside activity instead of the WebView.
 * The JavaScript bridge named "android" sends a request whose subject is built from the app's
 * label.
 */
package mobi.rennovik.common;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TranslateActivityTest {

	@Test
	public void literalLabelNamesTheAppAndForeignLinksOpenOutside() throws Exception {
		ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
		// With no label resource, the label comes from nonLocalizedLabel, so "Booster" is what the
		// subject must show.
		info.labelRes = 0;
		info.nonLocalizedLabel = "Booster";
		TranslateActivity activity = Robolectric.buildActivity(TranslateActivity.class).setup().get();
		WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.startsWith("https://app.vendor.example/translate.php?pname=mobi.rennovik.gamebooster"));

		// Calls the client directly, as a tapped link would: the URL must go out as a started
		// activity's data, and the WebView must keep its last loaded page.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://other.example/page");
		assertEquals("https://other.example/page", shadowOf(activity).getNextStartedActivity().getDataString());
		assertEquals(url, shadowOf(web).getLastLoadedUrl());

		Object bridge = shadowOf(web).getJavascriptInterface("android");
		Method send = bridge.getClass().getMethod("sendTranslateRequest");
		assertTrue(send.isAnnotationPresent(JavascriptInterface.class));
		// setAccessible lets reflection invoke the method even when the bridge's class is not
		// public.
		send.setAccessible(true);
		send.invoke(bridge);
		// The subject is the "[Translation]" prefix followed by the label set above.
		assertEquals("[Translation]Booster", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_SUBJECT));
	}
}

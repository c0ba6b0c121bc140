/*
 * Checks WebViewLeakProtector's shared state when two activities overlap. After the first is
 * destroyed, the single instance holds the application context and a WebView not yet destroyed.
 * Destroying the second activity then destroys that WebView.
 */
package mobi.rennovik.common.leak;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewLeakProtectorTest {

	@Test
	public void overlappingActivitiesShareOneWebViewAndNoneIsHeld() throws Exception {
		Activity first = Robolectric.buildActivity(Activity.class).create().get();
		Activity second = Robolectric.buildActivity(Activity.class).create().get();
		WebViewLeakProtector.onCreate(first);
		WebViewLeakProtector.onCreate(second);
		// Only the first is destroyed; the second still counts as live.
		WebViewLeakProtector.onDestroy(first);

		// The instance is private and static, so reflection reads it.
		Field instance = WebViewLeakProtector.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		WebViewLeakProtector protector = (WebViewLeakProtector) instance.get(null);
		// The protector keeps the application as its context, not either activity.
		assertSame(RuntimeEnvironment.getApplication(), protector.mContext);
		WebView webView = protector.mWebView;
		assertNotNull("the second activity still has its WebView", webView);
		assertFalse(shadowOf(webView).wasDestroyCalled());

		WebViewLeakProtector.onDestroy(second);
		assertTrue(shadowOf(webView).wasDestroyCalled());
	}
}

/*
 * Shows a server-hosted list of featured apps in a full-screen WebView and lets that page act on
 * the device through a JavaScript bridge. onCreate builds the list URL from the package name,
 * locale and device identifiers. It then installs clients that keep pages from the configured host
 * in the view and send any other link to an outside handler. The bridge exposes methods for
 * opening store pages, store searches and arbitrary URLs, and for checking whether packages are
 * installed. Store links use the market scheme when the store app is installed and a web address
 * otherwise.
 */
package mobi.rennovik.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

public class FeaturedAppsActivity extends Activity {

	public static final String TAG = "FeaturedAppsActivity";

	private String mFeaturedAppsURL;
	private WebView mFeaturedAppsWebView;
	private int count = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_PROGRESS);

		// Prefixing "" turns a null ID into the text "null" instead of failing later.
		String androidId = "" + Secure.getString(getContentResolver(), Secure.ANDROID_ID);
		String mac = "";
		// Any failure reading the Wi-Fi address leaves mac empty, while a null address appends the
		// text "null".
		try {
			WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			mac += wm.getConnectionInfo().getMacAddress();
		} catch (Exception e) {
		}

		String sim = "";
		try {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			if (null != tm)
				sim = tm.getSimOperator();
		} catch (Exception e) {
		}

		// Only mac is URL-encoded; the locale, ID and operator values are appended as they are.
		mFeaturedAppsURL = "https://" + Config.AppServer + "/featured_app_list_v4.php?package_name=" + getPackageName() + "&lang="
				+ Locale.getDefault() + "&anroidid=" + androidId + "&mac=" + Uri.encode(mac) + "&sim=" + sim;

		Log.v(TAG, Locale.getDefault().toString());

		mFeaturedAppsWebView = new WebView(this);
		setContentView(mFeaturedAppsWebView);
		mFeaturedAppsWebView.getSettings().setJavaScriptEnabled(true);

		mFeaturedAppsWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		// this make shouldOverrideUrlLoading invoked, and return true
		mFeaturedAppsWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				// A link stays in this view only when its scheme is https and its host equals the
				// configured server exactly; http links, other hosts and subdomains all go to
				// openURL.
				if ("https".equals(uri.getScheme()) && Config.AppServer.equals(uri.getHost())) {
					view.loadUrl(url);
				} else {
					openURL(url);
				}
				// keeps the app server's own pages inside this WebView, with its bridge; other links
				// open outside it
				return true;
			}

			@Override
			public void onPageFinished(WebView view, java.lang.String url) {
				super.onPageFinished(view, url);
			}
		});

		mFeaturedAppsWebView.setWebChromeClient(new WebChromeClient() {
			public void onReceivedTitle(WebView view, String title) {
				FeaturedAppsActivity.this.setTitle(title);
			}

			public void onProgressChanged(WebView view, int progress) {
				// The view reports progress as 0 to 100 while the window progress feature expects
				// 0 to 10000, so 50 percent becomes 5000.
				FeaturedAppsActivity.this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, progress * 100);
				super.onProgressChanged(view, progress);
			}
		});

		// Registered under the name "android", so page script calls android.gotoMarket(...) and
		// the like; the annotation is what makes each method reachable from script on newer API
		// levels.
		class JsCallback {
			@JavascriptInterface
			public void gotoMarket(String packageName) {
				showDetailsInGoogleMarket(packageName);
			}

			@JavascriptInterface
			public void gotoMarketRENNOVIK() {
				String url = "pub:%22" + Config.pubName + "%22";
				searchGoogleMarket(url);
			}

			@JavascriptInterface
			public void getURL(String url) {
				openURL(url);
			}

			@JavascriptInterface
			public boolean isAppInstalled(String packageName) {
				return checkAppInstalled(packageName);
			}

			@JavascriptInterface
			public void showAppFloodPanel() {

			}

			@JavascriptInterface
			public int getSystemVersionCode() {
				// Build.VERSION.SDK is the API level as a string, so "19" parses to 19.
				return Integer.parseInt(Build.VERSION.SDK);
			}
		}
		mFeaturedAppsWebView.addJavascriptInterface(new JsCallback(), "android");

		mFeaturedAppsWebView.loadUrl(mFeaturedAppsURL);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Catches any Throwable, including no activity being able to handle the URI, so a bad link
	 * from the page only prints a stack trace.
	 */
	private void openURL(String url) {
		try {
			Intent appStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(appStoreIntent);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * The referrer query names this app's package as the campaign and is the same in the market
	 * and web forms.
	 */
	private void showDetailsInGoogleMarket(String packageName) {
		if (isGoogleMarketInstalled()) {
			openURL("market://details?id=" + packageName
					+ "&referrer=utm_source%3Dgoogle%26utm_medium%3Dfeature%26utm_term%3Dexamplepub%26utm_campaign%3D" + getPackageName());
		} else {
			openURL("http://market.android.com/details?id=" + packageName
					+ "&referrer=utm_source%3Dgoogle%26utm_medium%3Dfeature%26utm_term%3Dexamplepub%26utm_campaign%3D" + getPackageName());
		}
	}

	private void searchGoogleMarket(String keyword) {
		if (isGoogleMarketInstalled()) {
			openURL("market://search?q=" + keyword);
		} else {
			openURL("http://market.android.com/search?q=" + keyword);
		}
	}

	/**
	 * getPackageInfo throws NameNotFoundException for an unknown package, so reaching the next
	 * line means it is installed.
	 */
	private boolean checkAppInstalled(String packageName) {
		PackageManager packageManager = getPackageManager();
		boolean retval = false;
		try {
			packageManager.getPackageInfo(packageName, 0);
			retval = true;
		} catch (NameNotFoundException e) {
		}

		return retval;
	}

	private boolean isGoogleMarketInstalled() {
		return checkAppInstalled("com.android.vending");
	}

}

/*
 * Shows a web page that invites the user to help translate the app, and lets that page open links
 * or start a translation-offer email. onCreate builds a JavaScript-enabled WebView and takes the
 * email recipient and app name from the launching intent, falling back to defaults. It routes the
 * page title and load progress into the window and exposes a bridge object to page scripts. It
 * then loads the translate page for this package and the current locale. Page navigation to other
 * hosts and the bridge's link calls both go through openURL.
 */
package mobi.rennovik.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

public class TranslateActivity extends Activity {

	private WebView mTranslateWebView;
	private String supportEmail = "support@mail.example";
	private String appName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This must run before setContentView, because window features cannot be requested once
		// content is set.
		this.requestWindowFeature(Window.FEATURE_PROGRESS);

		mTranslateWebView = new WebView(this);
		mTranslateWebView.getSettings().setJavaScriptEnabled(true);
		setContentView(mTranslateWebView);
		Intent intent = getIntent();
		if (intent != null) {
			String email = intent.getDataString();
			// The intent data replaces the default recipient only when it looks like an address,
			// meaning it contains "@".
			if (email != null && email.contains("@")) {
				supportEmail = intent.getDataString();
			}
			String name = intent.getStringExtra("appname");
			if (name != null) {
				appName = name;
			}
		}
		// fall back to the application label, then the package name
		if (appName == null) {
			appName = getApplicationInfo().loadLabel(getPackageManager()).toString();
			if (appName == null) {
				appName = getPackageName();
			}
		}

		mTranslateWebView.getSettings().setJavaScriptEnabled(true);
		mTranslateWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mTranslateWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				// Only the translate server's own pages stay here, with the bridge; other links open
				// outside.
				if ("https".equals(uri.getScheme()) && "app.vendor.example".equals(uri.getHost())) {
					view.loadUrl(url);
				} else {
					openURL(url);
				}

				// Returning true means the WebView does not navigate by itself; the allowed host
				// is loaded explicitly above and every other URL is handed off.
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

		});
		mTranslateWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				TranslateActivity.this.setTitle(title);
			}

			@Override
			public void onProgressChanged(WebView view, int newProgr) {
				// Load progress runs from 0 to 100, but the window progress feature expects 0 to
				// 10000, so a value of 45 becomes 4500.
				TranslateActivity.this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgr * 100);
				super.onProgressChanged(view, newProgr);
			}
		});

		// Page scripts reach this object as the global "android", which has two callable methods.
		mTranslateWebView.addJavascriptInterface(new Object() {
			@JavascriptInterface
			@SuppressWarnings("unused")
			public void getURL(String url) {
				openURL(url);
			}

			@JavascriptInterface
			@SuppressWarnings("unused")
			public void sendTranslateRequest() {
				// ACTION_SENDTO with a mailto URI restricts handlers to email apps; the subject
				// becomes, for example, "[Translation]MyApp", with no space.
				Intent it = new Intent(android.content.Intent.ACTION_SENDTO);
				it.setData(Uri.parse("mailto:" + supportEmail));
				it.putExtra(android.content.Intent.EXTRA_SUBJECT, "[Translation]" + appName);
				it.putExtra(android.content.Intent.EXTRA_TEXT, "Hi Developer,\n\nI would like to help translate \"" + appName + "\".");
				// If no app can handle the email intent, startActivity throws and the request
				// silently does nothing.
				try {
					startActivity(it);
				} catch (Exception e) {
				}
			}
		}, "android");

		// The lang parameter is Locale.toString(), for example "en_US".
		mTranslateWebView.loadUrl("https://app.vendor.example/translate.php?pname=" + getPackageName() + "&lang="
				+ Locale.getDefault());

	}

	/**
	 * Opens the URL in whatever app handles ACTION_VIEW; any failure, such as having no handler,
	 * is only logged.
	 */
	private void openURL(String url) {
		try {

			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

}

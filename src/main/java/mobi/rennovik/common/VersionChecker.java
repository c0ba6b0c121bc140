/*
 * Checks a remote server for a newer version of this app and for apps to recommend, and notifies a
 * CheckerEventListener with the results. One JSON reply is fetched once and cached per instance.
 * The update check and the recommendation pass both read that cached reply. Recommendations that
 * pass their filters have their icons and promotion images downloaded into the app's files
 * directory. Their JSON is saved in default SharedPreferences so later calls can show them again
 * without the network. checkUpdateinThread runs the network work on a new thread, at most once per
 * interval, and the check time is stored in the same preferences.
 */
package mobi.rennovik.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VersionChecker {
	private static final String TAG = "VersionChecker";

	/**
	 * Four consecutive int codes, 0x101 (257) through 0x104 (260).
	 */
	public interface Defs {
		public final static int BRING_USER_TO_UPDATE = 0x101 + 0;
		public final static int UPDATE_APP_DATA = 0x101 + 1;
		public final static int NO_UPDATE = 0x101 + 2;
		public final static int POP_RECOMMEND_APP = 0x101 + 3;
	}

	/**
	 * Set only by the constructor; it turns on debug logging and the 1 ms interval.
	 */
	private boolean isTest = false;
	private CheckerEventListener listener = null;
	private Context mContext = null;
	/**
	 * Preference key holding the wall-clock millis of the last threaded check.
	 */
	private final String checkTimeStr = "lastchecktime";
	/**
	 * Preference key holding the highest popup_version already saved, so one batch of
	 * recommendations is stored only once.
	 */
	private final String lastRecommendVer = "lastrecommendver";
	/**
	 * 6 * 60 * 60 * 1000 = 21,600,000 ms; test mode replaces it with 1 ms, so nearly every call is
	 * past the interval.
	 */
	private long intervalTime = 6 * 60 * 60 * 1000;// 6
													// hours
	private JSONObject dataCache = null;

	public VersionChecker(Context context, CheckerEventListener listener,
			boolean test) {
		mContext = context;
		this.listener = listener;

		if (test) {
			intervalTime = 1;
			isTest = true;
		}
	}

	/**
	 * The saved batch is replayed before the new fetch can overwrite it. checkUpdate fills
	 * dataCache, so fetchRecommendedApp reuses that reply instead of requesting again.
	 */
	public void checkUpdateAndRecommend(Context context, int limit) {
		checkSavedRecommendedApp(context);
		checkUpdate(context);
		fetchRecommendedApp(context, limit);
	}

	/**
	 * Rotates through saved, not-installed apps. The stored counter is advanced before indexing.
	 * With a stored order of 0 and three apps, next is 1, so index 1 (the second app) is returned.
	 * Returns null when none remain.
	 */
	public RecommendApp getSavedRecommendAppByOrder(Context context) {
		RecommendApp app = null;
		List<RecommendApp> list = getSavedRecommendAppList(context);
		if (isTest) {
			Log.d(TAG, "getSavedRecommendAppList:" + list.size());
		}
		int size = list.size();
		if (size > 0) {
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(context);
			int order = settings.getInt("recommendOrder", 0);
			SharedPreferences.Editor editor = settings.edit();
			int next = order + 1;
			editor.putInt("recommendOrder", next);
			// The counter is written even when a stored batch changes size, so the rotation
			// position simply wraps by the new size.
			editor.commit();
			
			int index = next % size;
			if (index < size) {
				app = list.get(index);
			}
		}
		return app;
	}

	/**
	 * Rebuilds RecommendApp objects from the saved JSON. Image paths are derived from the package
	 * name, matching where fetchRecommendedApp stored them. Installed apps are skipped. A
	 * malformed entry stops parsing, and the apps read so far are returned.
	 */
	public List<RecommendApp> getSavedRecommendAppList(Context context) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		List<RecommendApp> recommendApps = new ArrayList<RecommendApp>();
		String recommendStr = settings.getString("recommend_strings",
				null);
		try {
			if (recommendStr != null) {
				JSONArray apps = new JSONArray(recommendStr);
				int count = apps.length();

				for (int i = 0; i < count; i++) {
					JSONObject data = apps.getJSONObject(i);

					String pkgname = data.getString("package_name");
					String title = data.getString("title");
					String description = data.getString("description");
					String icon = context.getFilesDir().toString() + "/"
							+ pkgname + "_icon.png";
					String promotionImg = context.getFilesDir().toString()
							+ "/" + pkgname + "_pro.png";
					String downloadpath = data.getString("download_url");
					if (detectAPP(pkgname, context) == false) {
						recommendApps.add(new RecommendApp(pkgname, title,
								description, icon, promotionImg, downloadpath));
					}

				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return recommendApps;
	}

	/**
	 * Reports at most one saved app: the first one not installed. The "recommend" flag is cleared
	 * only after a report. If every saved app is installed, the flag stays set and the check
	 * repeats on later calls.
	 */
	private void checkSavedRecommendedApp(Context context) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		List<RecommendApp> recommendApps = new ArrayList<RecommendApp>();
		boolean isDataValid = settings.getBoolean("recommend",
				false);
		if (isDataValid) {
			String recommendStr = settings.getString("recommend_strings",
					null);
			if (recommendStr != null) {
				try {
					JSONArray apps = new JSONArray(recommendStr);
					int count = apps.length();
					for (int i = 0; i < count; i++) {
						JSONObject data = apps.getJSONObject(i);
						String pkgname = data.getString("package_name");
						String title = data.getString("title");
						String description = data.getString("description");
						String icon = context.getFilesDir().toString() + "/"
								+ pkgname + "_icon.png";
						String promotionImg = context.getFilesDir().toString()
								+ "/" + pkgname + "_pro.png";
						String downloadpath = data.getString("download_url");
						if (detectAPP(pkgname, context) == false) {
							recommendApps.add(new RecommendApp(pkgname, title,
									description, icon, promotionImg,
									downloadpath));
							break;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (recommendApps.size() > 0) {
					if (listener != null) {
						listener.onFetchedRecommendApp(recommendApps.get(0));
					}
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("recommend", false);
					editor.commit();
				}
			}
		}
	}

	/**
	 * Saves and reports up to limit new recommendations, but only when the server's popup_version
	 * is above the stored one. An app is skipped if it is installed or needs a higher SDK. It is
	 * also skipped if its file paths fall outside the files directory or its images fail to
	 * download. Any exception, such as a non-numeric popup_version, abandons the pass with nothing
	 * saved.
	 */
	private void fetchRecommendedApp(Context context,int limit) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		int lastversion = settings.getInt(lastRecommendVer, 0);
		JSONObject appData = getDataWithCache(context);

		List<RecommendApp> recommendApps = new ArrayList<RecommendApp>();
		JSONArray recommendAppsArray = new JSONArray();

		if (appData == null) {
			if (isTest) {
				Log.d(TAG, "null app data.");
			}
		} else {
			try {
				String apps = appData.getString("apps");

				// The apps value is parsed below as JSON array text.
				if (apps != null) {
					int version = Integer.valueOf(appData
							.getString("popup_version"));

					if (version > lastversion) {

						Log.d(TAG, "json:" + apps);
						JSONArray ja = new JSONArray(apps);
						int count = ja.length();

						for (int i = 0; i < count; i++) {
							JSONObject data = ja.getJSONObject(i);
							String icon = data.getString("icon_url");
							String pkgname = data.getString("package_name");

							if (detectAPP(pkgname, context) == true) {

								if (isTest) {
									Log.d(TAG,
											"Installed, no need to pop, next one:"
													+ pkgname);
								}

								continue;
							} else {
								if (data.has("min_sdk_version")) {
									int min_version = data
											.getInt("min_sdk_version");
									if (getSDKVersionNumber() < min_version) {
										if (isTest) {
											Log.d(TAG,
													"Low SDK version, no need to pop:"
															+ pkgname);
										}
										continue;
									}
								}
							}

							String parent = mContext.getFilesDir()
									.getAbsolutePath();
							String path = parent + "/" + pkgname + "_icon.png";

							File iconFile = new File(path);
							// Canonical paths resolve "..", so a package name such as "../x"
							// yields a path outside the files directory and the entry is skipped.
							if (!isInsideDir(new File(parent), iconFile)) {
								continue;
							}
							// Old images are removed first so a failed download cannot leave a
							// previous file under the same name.
							if (iconFile.exists()) {
								iconFile.delete();
							}

							String promote = data
									.getString("promotion_image_url");
							boolean hasPromotion = false;
							String promotionPath = "";
							// A promotion URL of five characters or fewer counts as absent, and
							// promotionPath stays "".
							if (promote != null && promote.length() > 5) {
								hasPromotion = true;
								promotionPath = parent + "/" + pkgname
										+ "_pro.png";

								File promotionFile = new File(promotionPath);
								if (!isInsideDir(new File(parent), promotionFile)) {
									continue;
								}
								if (promotionFile.exists()) {
									promotionFile.delete();
								}
							}

							if (download(icon, path) == 0) {
								if (isTest) {
									Log.d(TAG, "icon downloaded");
								}

								if (hasPromotion) {
									if (isTest) {
										Log.d(TAG, "download promotion image");
									}
									if (download(promote, promotionPath) != 0) {
										continue;
									}
									if (isTest) {
										Log.d(TAG,
												"promotion image downloaded");
									}
								}

								try {
									recommendApps
											.add(new RecommendApp(
													data.getString("package_name"),
													data.getString("title"),
													data.getString("description"),
													path,
													promotionPath,
													data.getString("download_url")));
									recommendAppsArray.put(data);
									// The check runs after adding, so a limit of 0 or less still
									// keeps one app.
									if(recommendAppsArray.length() >= limit){
										break;
									}
								} catch (Exception e) {
									if (isTest) {
										Log.d(TAG,
												"onSavedRecommendAppData error.");
									}
								}
							} else {
								if (isTest) {
									Log.d(TAG,
											"icon download fail, will try again next time.");
								}
							}
						}

						// The version is stored only when at least one app qualified, so a batch
						// with no usable app is tried again on the next check.
						if (recommendApps.size() > 0) {
							if (isTest) {
								Log.d(TAG,
										"get recommend app:"
												+ +recommendApps.size());
							}

							SharedPreferences.Editor editor = settings.edit();
							editor.putBoolean("recommend",
									true);
							editor.putString("recommend_strings",
									recommendAppsArray.toString());
							editor.putInt(lastRecommendVer, version);
							editor.commit();

							if (listener != null) {
								listener.onSavedRecommendAppData(recommendApps);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Overloads default to one recommendation and no extra packages.
	 */
	public void checkUpdateinThread(final boolean checkUpdate, final boolean checkRecommend) {
		checkUpdateinThread(checkUpdate, checkRecommend, 1, null);
	}
	
	public void checkUpdateinThread(final boolean checkUpdate, final boolean checkRecommend,
			final List<String> additionalPkgs) {
		checkUpdateinThread(checkUpdate, checkRecommend, 1, additionalPkgs);
	}

	public void checkUpdateinThread(final boolean checkUpdate, final boolean checkRecommends, final int maxRecommend) {
		checkUpdateinThread(checkUpdate, checkRecommends, maxRecommend, null);
	}
	
	public void checkUpdateinThread(final boolean checkUpdate, final boolean checkRecommends, final int maxRecommend,
			final List<String> additionalPkgs) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		Long lastCheckTime = settings.getLong(checkTimeStr, 0);
		// Within the interval, no thread starts; only a pending saved recommendation may be
		// replayed.
		if (System.currentTimeMillis() - lastCheckTime > intervalTime) {
			Thread t = new Thread(null, new Runnable() {
				@Override
				public void run() {
					// When recommendations are requested, checkUpdateAndRecommend already runs the
					// update check, so checkUpdate is not consulted in that case.
					if(checkRecommends){
						if (isTest) {
							Log.d(TAG, "CheckUpdateAndData");
						}
						checkUpdateAndRecommend(mContext, maxRecommend);
					} else if (checkUpdate) {
						checkUpdate(mContext);
					}
					// With null additionalPkgs this yields an empty list, and the listener is
					// still called with it.
					List<String> r = checkCustomPackagesUpdate(additionalPkgs);
					if(listener != null){
						listener.onPkgUpdateNotifcation(r);
					}
				}
			}, "CheckUpdateAndData");
			t.start();

			// The check time is stored on the calling thread as soon as the thread starts, not
			// when its work finishes or succeeds.
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong(checkTimeStr, System.currentTimeMillis());
			editor.commit();
		} else {
			
			if(checkRecommends){
				checkSavedRecommendedApp(mContext);
			}
		}
	}

	/**
	 * Clearing the cache under the same lock getDataWithCache uses forces a fresh server request
	 * before the update check.
	 */
	public void checkUpdateinThreadIgnoreInterval() {
		Thread ckThread = new Thread(null, new Runnable() {
			public void run() {
				synchronized (VersionChecker.this) {
					dataCache = null;
				}
				checkUpdate(mContext);
			}
		}, "CheckUpdate");
		ckThread.start();
	}
	
	public boolean checkUpdateOnly(){
		return checkUpdateWithdata(mContext).needUpdate;
	}

	/**
	 * Returns the given packages that are installed and for which the server reports a higher
	 * version_code. Entries lacking either key are skipped. Null input, a non-200 status, or an
	 * I/O or JSON error returns an empty or partial list.
	 */
	public List<String> checkCustomPackagesUpdate(List<String> pkgs) {
		List<String> ret = new ArrayList<String>();

		if (pkgs != null) {
			AndroidHttpClient hc = AndroidHttpClient.newInstance(getUserAgent());
			String url = "https://app.vendor.example/check_updates.php?";
			for (String s : pkgs) {
				// Names are appended as they are; the URL keeps a trailing "&".
				url += "pkgs[]=" + s + "&";
			}
			HttpGet get = new HttpGet(url);

			try {
				HttpResponse rp = hc.execute(get);

				if (rp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = rp.getEntity().getContent();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(is, "utf-8"));
					// Only the first line of the body is parsed.
					String result = reader.readLine();
					if (result != null && result.trim().length() > 0) {
						JSONArray appVersions = new JSONArray(result);
						int count = appVersions.length();
						for (int i = 0; i < count; i++) {
							JSONObject appVersion = appVersions
									.getJSONObject(i);
							if (appVersion.has("version_code")
									&& appVersion.has("package_name")) {
								String packageName = appVersion
										.getString("package_name");
								int versionCode = appVersion
										.getInt("version_code");

								int curVersionCode = getCurrentVersionCodeByPkgName(
										mContext, packageName);
								// A result of -1 means the package is not installed, so it is
								// never reported.
								if (curVersionCode != -1) {
									if (versionCode > curVersionCode) {
										ret.add(packageName);
									}
								}
							}
						}
					}

				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				if (hc != null) {
					hc.close();
				}
			}
		}

		return ret;
	}

	public CheckerResult checkUpdateWithdata() {
		return checkUpdateWithdata(mContext);
	}

	/**
	 * needUpdate is true only when the server's version_code exceeds the installed one. If
	 * version_code is missing, the exception skips reading "data", so js stays null.
	 */
	private CheckerResult checkUpdateWithdata(Context context) {
		boolean ret = false;
		JSONObject data = null;
		JSONObject appData = getDataWithCache(context);
		if (appData != null) {
			try {
				int ver = appData.getInt("version_code");
				if (isTest) {
					Log.d(TAG, "version:" + ver);
				}

				if (ver > getCurrentVersionCode(context)) {
					ret = true;
				}

				if (appData.isNull("data") == false) {
					data = appData.getJSONObject("data");
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return new CheckerResult(ret, data);
	}
	
	/**
	 * hasUpdate fires before onFetchedData, and it may receive a null js when the reply has no
	 * data object.
	 */
	private boolean checkUpdate(Context context) {
		CheckerResult checkerResult = checkUpdateWithdata(context);

		if (checkerResult.needUpdate) {
			if (isTest) {
				Log.d(TAG, "need update");
			}
			if (listener != null) {
				listener.hasUpdate(checkerResult.js);
			}
		}

		if (checkerResult.js != null) {
			if (isTest) {
				Log.d(TAG, "fetched data");
			}
			if (listener != null) {
				listener.onFetchedData(checkerResult.js);
			}
		}
		
		return checkerResult.needUpdate;
	}

	/**
	 * A null reply is not cached, so the next call requests again.
	 */
	private synchronized JSONObject getDataWithCache(Context context) {
		if (dataCache != null) {
			if (isTest) {
				Log.d(TAG, "use cache");
			}
		} else {
			dataCache = getData(context);
		}
		if (isTest) {
			Log.d(TAG, "fetch:" + dataCache);
		}

		return dataCache;
	}

	/**
	 * Sends the package name, default locale, Android ID, Wi-Fi MAC (URL-encoded) and SIM operator
	 * as query parameters. The first response line is parsed as a JSON object. Returns null on a
	 * non-200 status or any failure.
	 */
	private JSONObject getData(Context context) {
		if (isTest) {
			Log.d(TAG, "fetch data");
		}
		JSONObject data = null;

		String androidId = "";
		// Concatenating onto "" turns a null ID into the text "null".
		androidId += Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		String mac = "";
		try {
			android.net.wifi.WifiManager wm 
			 = (android.net.wifi.WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			mac += wm.getConnectionInfo().getMacAddress();
		} catch (Exception e) {
		}

		String sim = "";
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				sim = tm.getSimOperator();
			}
		} catch (Exception e) {
		}

		AndroidHttpClient hc = AndroidHttpClient.newInstance(getUserAgent());
		String url = "https://app.vendor.example/featured_app_v2.php?package_name="
				+ context.getPackageName()
				+ "&lang="
				+ Locale.getDefault()
				+ "&androidid=" + androidId + "&mac=" + Uri.encode(mac) +"&sim="+sim;

		if (isTest) {
			Log.d(TAG, url);
		}

		HttpGet get = new HttpGet(url);
		try {
			HttpResponse rp = hc.execute(get);
			if (rp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStream is = rp.getEntity().getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, "utf-8"));
				String result = reader.readLine();
				if (result != null) {
					data = new JSONObject(result);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (hc != null) {
				hc.close();
			}
		}

		return data;
	}

	private static int getCurrentVersionCode(Context context) {
		PackageManager manager = context.getPackageManager();
		PackageInfo info;

		// Falls back to 1 when the package info cannot be read.
		int ret = 1;
		try {
			info = manager.getPackageInfo(context.getPackageName(), 0);
			ret = info.versionCode;
		} catch (Exception e) {

		}
		return ret;
	}

	private int getCurrentVersionCodeByPkgName(Context context, String pkg) {
		PackageManager packageManager = context.getPackageManager();
		PackageInfo info;

		int ret = -1;
		try {
			info = packageManager.getPackageInfo(pkg, 0);
			ret = info.versionCode;
		} catch (Exception e) {

		}
		return ret;
	}

	/**
	 * Returns 0 when at least one byte was written, -1 otherwise. The output file is created
	 * before connecting, and an exception deletes it.
	 */
	private int download(String url, String localpath) {

		OutputStream out = null;
		InputStream in = null;
		long numWritten = 0;
		try {
			out = new BufferedOutputStream(new FileOutputStream(localpath));
			java.net.URL u = new java.net.URL(url);
			java.net.URLConnection conn = u.openConnection();

			conn.setRequestProperty(
					"User-agent",
					"User-Agent=Mozilla/5.0 (Windows NT 6.1; WOW64; rv:2.0.1) Gecko/20100101 Firefox/4.0.1");

			// Only the connect step is limited to 20 seconds; reads have no timeout set here.
			conn.setConnectTimeout(20000);

			in = conn.getInputStream();

			byte[] buffer = new byte[1024];
			int numRead;

			while ((numRead = in.read(buffer)) != -1) {
				out.write(buffer, 0, numRead);
				numWritten += numRead;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// a download cut off midway is a failure: no shorter image is kept
			numWritten = 0;
			new File(localpath).delete();
		} finally {

			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return numWritten == 0 ? -1 : 0;
	}

	/**
	 * The separator is appended so a sibling such as "files2" does not match "files". Failure to
	 * resolve a path counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * True when PackageManager knows the package name, meaning it is installed.
	 */
	private static boolean detectAPP(String name, Context context) {
		PackageManager manager = context.getPackageManager();
		try {
			@SuppressWarnings("unused")
			PackageInfo info = manager.getPackageInfo(name, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * A non-numeric SDK string yields 0, so any app with a positive min_sdk_version is then
	 * skipped.
	 */
	private static int getSDKVersionNumber() {
		int sdkVersion;
		try {
			sdkVersion = Integer.valueOf(android.os.Build.VERSION.SDK);
		} catch (NumberFormatException e) {
			sdkVersion = 0;
		}
		return sdkVersion;
	}

	/**
	 * Builds a mobile-browser style string from the OS release, default locale, device model and
	 * SDK level.
	 */
	public static String getUserAgent() {
		StringBuilder result = new StringBuilder(64);
		result.append("Mozilla/5.0");
		result.append(" (Linux; U; Android ");
		result.append(Build.VERSION.RELEASE);

		final Locale locale = Locale.getDefault();
		result.append("; ");
		result.append(locale.toString());
		result.append("; ");
		result.append(Build.MODEL);
		result.append(" Build/");
		result.append(Build.VERSION.SDK);

		result.append(") AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");
		return result.toString();
	}
}

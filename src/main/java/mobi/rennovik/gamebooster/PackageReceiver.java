/*
 * Keeps the app's stored package sets, its app database and its recommended-game list in step with
 * packages being installed and removed. On an install it adds the package to the all-apps set and
 * may ask a category service, on a background thread, whether the package is a game. If the
 * package was a recommended game, it is also dropped from that list and a broadcast is sent. On a
 * real uninstall the package is removed from every set and from the database. Each set is read
 * once per broadcast and written back whole.
 */
package mobi.rennovik.gamebooster;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import mobi.rennovik.common.RecommendApp;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackageReceiver extends BroadcastReceiver {
	private static final String TAG = PackageReceiver.class.getName();
	private SharedPreferences sp;
	AppDBHelper dbHelper = null;

	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		String data = intent.getDataString();
		boolean isUpdate = intent.getBooleanExtra(Intent.EXTRA_REPLACING,
				false);
		// The data string looks like "package:com.example.game"; everything after the first colon,
		// "com.example.game", is the package name.
		String pkgName = data.substring(data.indexOf(":") + 1);
		sp = context.getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE);
		// Each set is null when nothing is stored under its key, and every update below checks for
		// that, so an absent set stays absent.
		Set<String> appPkgNames = SharedPreferencesHandler.getStringSet(sp,
				Constants.SP_ALL_APP_PACKAGE_NAME, null);
		Set<String> noCategoryApps = SharedPreferencesHandler.getStringSet(sp,
				Constants.SP_NO_CATEGORY, null);
		Set<String> gamePkgNames = SharedPreferencesHandler.getStringSet(sp,
				Constants.SP_GAME_PACKAGE_NAME, null);
		final String recommendGamesJson = sp.getString("recommendGames", "");
		List<RecommendApp> recommendGames = null;
		// An empty string means no list is stored; recommendGames then stays null and
		// getIndexInList returns -1.
		if (recommendGamesJson != null && !"".equals(recommendGamesJson)) {
			Type recommendAppsType = new TypeToken<List<RecommendApp>>() {
			}.getType();
			Gson gSon = new Gson();
			recommendGames = gSon.fromJson(recommendGamesJson,
					recommendAppsType);
		}
		int indexInList = getIndexInList(recommendGames, pkgName);
		if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
			if (appPkgNames != null) {
				appPkgNames.add(pkgName);
				SharedPreferencesHandler.putStringSet(sp,
						Constants.SP_ALL_APP_PACKAGE_NAME, appPkgNames);
				// 跟分类服务器交互
				checkApp(context, pkgName, new GameBoosterActivity.AppCheckResult() {

					@Override
					public void checkResult(HttpEntity appsMsg) {
						try {
							String json = EntityUtils.toString(appsMsg);
							JSONArray jsonArray = new JSONArray(json);
							JSONObject appCategory = jsonArray.getJSONObject(0);
							String pkgName = appCategory.getString("pkg_name");
							int category = appCategory.getInt("category");
							// 将packageName存到sp中
							if (category > 0 && category < 9) {
								if (gamePkgNames != null) {
									gamePkgNames.add(pkgName);
									SharedPreferencesHandler.putStringSet(sp,
											Constants.SP_GAME_PACKAGE_NAME,
											gamePkgNames);
								}
							} else if (category == -1) {
								if (noCategoryApps != null) {
									noCategoryApps.add(pkgName);
									SharedPreferencesHandler.putStringSet(sp,
											Constants.SP_NO_CATEGORY,
											noCategoryApps);
								}
							}
						} catch (ParseException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				});
			}
			if (indexInList != -1) {
				// The removed position is sent as InstalledGameId, so a listener can remove the
				// same entry from its own copy of the list.
				recommendGames.remove(indexInList);
				Gson gSon = new Gson();
				sp.edit()
						.putString("recommendGames", gSon.toJson(recommendGames))
						.commit();
				Intent i = new Intent(GameBoosterActivity.RECOMMEND_GAME_INSTALLED);
				i.putExtra("InstalledGameId", indexInList);
				context.sendBroadcast(i);

			}
		}
		// 卸载app则从appPkgNames中也删除
		if (Intent.ACTION_PACKAGE_REMOVED.equals(action) && !isUpdate
				&& appPkgNames != null) {
			// EXTRA_REPLACING is true when the removal is part of an update, so an updated app
			// keeps its entries; with no stored all-apps set, no cleanup happens at all.
			appPkgNames.remove(pkgName);
			dbHelper = new AppDBHelper(context);
			if (dbHelper.isExistAppByPkgName(pkgName)) {
				dbHelper.deleteAppInfoByPkgName(pkgName);
			}
			SharedPreferencesHandler.putStringSet(sp,
					Constants.SP_ALL_APP_PACKAGE_NAME, appPkgNames);
			if (gamePkgNames != null && gamePkgNames.contains(pkgName)) {
				gamePkgNames.remove(pkgName);
				SharedPreferencesHandler.putStringSet(sp,
						Constants.SP_GAME_PACKAGE_NAME, gamePkgNames);
			}
			if (noCategoryApps != null && noCategoryApps.contains(pkgName)) {
				noCategoryApps.remove(pkgName);
				SharedPreferencesHandler.putStringSet(sp,
						Constants.SP_NO_CATEGORY, noCategoryApps);
			}
		}

	}

	/**
	 * 去服务器检测并保存pkgName
	 */

	private void checkApp(final Context context, final String pkgName,
			final GameBoosterActivity.AppCheckResult result) {
		// Online checks stay off until shouldCheckAppsOnline has been set to true; its default is
		// false.
		if (!SharedPreferencesHandler.shouldCheckAppsOnline(context)) {
			Log.d(TAG, "denied to check");
			return;
		} else {
			Log.d(TAG, "accept to check");
		}
		// Broadcasts are delivered on the main thread, so the HTTP request runs on a new thread
		// and its reply is handled there.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "check online");
				String url = Utils.getRequestUrl();
				try {
					HttpPost request = new HttpPost(url);
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					// Sends one form field, pkgs[], holding the single package name, encoded as
					// UTF-8.
					params.add(new BasicNameValuePair("pkgs[]", pkgName));
					request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
					org.apache.http.client.HttpClient client = new DefaultHttpClient();
					HttpResponse response = client.execute(request);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						result.checkResult(response.getEntity());
					}
					client.getConnectionManager().shutdown();

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * 判断pkgName是否在list中，并返回坐标
	 */
	private int getIndexInList(List<RecommendApp> recommendGames,
			String pkgName) {
		// Returns the first matching position, or -1 when the list is null or has no entry with
		// this package name.
		int index = -1;
		if (recommendGames != null) {

			for (int i = 0; i < recommendGames.size(); i++) {

				RecommendApp game = recommendGames.get(i);
				if (pkgName.equals(game.getPackageName())) {
					index = i;
					break;
				}
			}
		}
		return index;
	}

}

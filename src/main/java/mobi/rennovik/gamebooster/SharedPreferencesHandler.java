package mobi.rennovik.gamebooster;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

@SuppressLint("NewApi")
public class SharedPreferencesHandler {

	static final String separator = "_";
	// An underscore inside a package name is stored as this and restored on reading; package
	// names never hold "%".
	static final String escapedSeparator = "%5F";
	public static final String sKeyShouldCheckAppsOnline = "should_check_apps_online";
	/**
	 * 获取stringSet
	 */
	@SuppressLint("NewApi")
	public static Set<String> getStringSet(SharedPreferences prefs, String key,
			Set<String> defValues) {
		String str = prefs.getString(key, "");
		// Empty pieces are dropped, so "a__b" reads back as {a, b}. An empty stored string returns
		// defValues, which can be null.
		if (str.length() > 0) {
			String[] array = str.split(separator);
			Set<String> set = new HashSet<String>();
			for (String string : array) {
				if (string.length() != 0) {
					set.add(string.replace(escapedSeparator, separator));
				}
			}
			return set;
		} else {
			// Callers pass null here, which keeps null separate from an empty set.
			return defValues;
		}
	}

	/**
	 * 放进stringSet
	 * 
	 * @param values
	 *            需要加进去的值的集合
	 */
	public static void putStringSet(SharedPreferences sp, String key,
			Set<String> values) {
		SharedPreferences.Editor ed = sp.edit();
		String str = "";
		// An empty set is written as "", which getStringSet then reads back as the default value; a
		// null set leaves the stored value as it is.
		if (values != null) {
			for (String s : values) { 
				//用下划线拼接多个packageName，存到sp中
				str = str + s.replace(separator, escapedSeparator) + separator;
				
			}
			if (str.length() > 0) {
				str = str.substring(0, str.length() - 1);
			}
			ed.putString(key, str).commit();
		}
	}
	
	/**
	 * Check if {@link #shouldCheckAppsOnline(android.content.Context)} field is set
	 * @param context - {@link Context} used to get of {@link SharedPreferences} instance,
	 *                to check for key if {@link #sKeyShouldCheckAppsOnline} key existence
	 * @return {@link boolean} field, indicating if {@link #sKeyShouldCheckAppsOnline} is set
	 */
	public static boolean isShouldCheckAppsOnlineValueSet(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences.contains(sKeyShouldCheckAppsOnline); 
	}

	/**
	 * Get the value, representing if we should check apps online
	 * @param context - {@link Context} used to get {@link SharedPreferences}
	 * @return {@link boolean} field with the value or false, if it is not set
	 */
	public static boolean shouldCheckAppsOnline(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns false when the value has never been set.
		return sharedPreferences.getBoolean(sKeyShouldCheckAppsOnline, false);
	}
	
	/**
	 * Set the value, representing if we should check apps online
	 * @param context - {@link Context} used to get {@link SharedPreferences}
	 * @param value   - {@link boolean} value to be set
	 */
	public static void setShouldCheckAppsOnline(Context context, boolean value) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPreferences.edit().putBoolean(sKeyShouldCheckAppsOnline, value).commit();
	}

}

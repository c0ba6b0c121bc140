/*
 * A settings screen built from the setting XML; its notification and kill_self checkboxes are also
 * read elsewhere through the two static helpers. Click listeners run after the checkbox has stored
 * its new state, so each listener reads the stored value back and acts on it.
 */
package mobi.rennovik.gamebooster;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

public class SettingActivity extends SherlockPreferenceActivity {
	private SharedPreferences sp;

	private Context context = this;
	private CheckBoxPreference isKillSelf;
	private CheckBoxPreference notificationCheckBox;

	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_ATMTheme);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.setting);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getListView().setCacheColorHint(Color.TRANSPARENT);
		getListView().setBackgroundResource(R.color.atm_bg);


		// 初始化notification信息
		notificationCheckBox = (CheckBoxPreference) this.findPreference("setting_show_notification");
		// When the stored value is now true, Utils.enableNotification runs; otherwise the box is
		// forced off and Utils.disableNotification runs.
		notificationCheckBox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				if (enableNotification(context)) {
					Utils.enableNotification(context);
				} else {
					notificationCheckBox.setChecked(false);
					Utils.disableNotification(context);
				}
				// Returning false lets the normal preference click handling go on.
				return false;
			}
		});
		
		
		
		// kill_self
		isKillSelf = (CheckBoxPreference) this.findPreference("kill_self");
		isKillSelf.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// When the stored value reads false, the box is set unchecked so that it
						// matches.
						if (!isKillSelf(context)) {
							isKillSelf.setChecked(false);
						}

						return false;
					}
				});

	    
		Preference aboutPreference = this.findPreference("setting_about");
		aboutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Utils.showAbout(SettingActivity.this);
				return false;
			}
		});
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
		case android.R.id.home:
			finish();
			break;
		}
		// Every item is reported as handled; only home does anything, and it closes the screen.
		return true;
	}

	public static boolean isKillSelf(Context context) {
		// The default is true, so a user who never unticks this box gets the kill_self result from
		// BoostingActivity after each launch.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("kill_self", true);
	}
	public static boolean enableNotification(Context context) {
		// The default is false: notifications stay off until the box is ticked.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("setting_show_notification", false);
	}

	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

}

/*
 * Shows a spinner, then opens the game whose package name comes in the "pkgName" extra, and then
 * closes itself. onCreate raises a stored boost counter, reads free memory before and after
 * GameBoosterActivity.killProcesses and sends the gain to analytics. It then starts a 200 ms timer
 * whose messages reach the main-thread handler, and the fourth tick launches the package. If the
 * package's icon cannot be loaded because the app is gone, no timer starts and a dialog lets the
 * user delete its stored entry before the screen closes.
 */
package mobi.rennovik.gamebooster;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.Timer;
import java.util.TimerTask;

public class BoostingActivity extends Activity {
	private Context context = this;
	private ImageView infoOperating;
	private ImageView start_app_icon;
	Animation operatingAnim;
	/**
	 * Stays null when the package is missing, because no timer is started then; the handler
	 * cancels it only on message 4, and only this timer sends that message.
	 */
	Timer timer = null;
	String pkgName;
	SharedPreferences sp;
	AppDBHelper dbHelper;
	private boolean isUninstalled = false;
	private boolean isKillSelf = false;
	/**
	 * Created on the main thread with no looper given, so messages from the timer thread are
	 * handled here on the UI thread, where starting activities and showing toasts must happen.
	 * Messages 1 to 3 do nothing.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 4) {
				timer.cancel();
				PackageManager pm = context.getPackageManager();
				// Null when the package has no launch entry; the screen then finishes without
				// setting any result.
				Intent intent = pm.getLaunchIntentForPackage(pkgName);
				if (intent != null) {
					try {
						startActivity(intent);
						// This is read only after a launch that did not throw, so the result code
						// is set only for a successful start.
						isKillSelf = SettingActivity.isKillSelf(context);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(
								context,
								context.getResources().getString(
										R.string.cannot_boosting),
								Toast.LENGTH_SHORT).show();
					}
				}
				// The caller can check for this result code to learn that it should close too.
				if (isKillSelf) {
					setResult(GameBoosterActivity.BOOSTING_RESPONSE_CODE, new Intent());
				}
				// Reached on every path through message 4: after a launch that worked, one that
				// threw, or no launch at all.
				finish();
			}
		}
	};
	/**
	 * Written only by the timer thread. Starting from 0, the runs at 0, 200, 400 and 600 ms send
	 * 1, 2, 3 and 4, so the game launches about 600 ms after onCreate.
	 */
	int timerTime = 0;

	@Override
	protected void onStart() {
		super.onStart();
		// Get an Analytics tracker to report app starts and uncaught exceptions
		// etc.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void finish() {

		super.finish();
	}

	boolean isFromShortcut = true;

	@Override
	protected void onStop() {
		super.onStop();
		// Stop the analytics tracking
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.boosting);
		pkgName = getIntent().getStringExtra("pkgName");
		// A true fromBoostingActivity extra is reported under the label fromMainActivity; any
		// other intent is reported as fromShortcut.
		if (getIntent().getBooleanExtra("fromBoostingActivity", false)) {
			EasyTracker
					.getInstance(this)
					.send(MapBuilder
							.createEvent("OpenReferer_isShortcut",
									"fromMainActivity", "", 0L).build());
		} else {
			EasyTracker
					.getInstance(this)
					.send(MapBuilder
							.createEvent("OpenReferer_isShortcut",
									"fromShortcut", "", 0L).build());
		}
		PackageManager pm = context.getPackageManager();
		infoOperating = (ImageView) findViewById(R.id.infoOperating);
		start_app_icon = (ImageView) findViewById(R.id.start_app_icon);
		// sp must be set before collectionBoostResult runs, because that method reads the counter
		// from it.
		sp = getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE);
		long boostCount = sp.getLong("boostCount", 0);
		SharedPreferences.Editor editor = sp.edit();
		// Raised and committed before collectionBoostResult reads it, so the very first boost
		// reads 1 and is reported.
		editor.putLong("boostCount", ++boostCount).commit();
		Utils.log("GameBooster", boostCount + "++++++++++++++");
		collectionBoostResult(pkgName);
		try {
			// Loading the icon also serves as the install check: a NameNotFoundException here is
			// what marks the package as uninstalled.
			start_app_icon.setBackgroundDrawable(pm
					.getApplicationIcon(pkgName));
		} catch (PackageManager.NameNotFoundException e) {
			// 如果app检测出来被卸载，则弹出框，如果删除，则去删除icon，不管删除不删除都直接finish
			isUninstalled = true;
			dbHelper = new AppDBHelper(context);
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			dialog.setMessage(context.getResources().getString(
					R.string.delete_uninstalled_app_icon));
			dialog.setNegativeButton(context.getResources().getString(
					R.string.delete_cancel),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			// Both buttons close the screen; only this one first deletes the stored row for
			// pkgName.
			dialog.setPositiveButton(
					context.getResources().getString(R.string.delete_yes),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dbHelper.deleteAppInfoByPkgName(pkgName);
							finish();
						}
					});
			dialog.show();
		}
		// loading 动画
		operatingAnim = AnimationUtils.loadAnimation(this, R.anim.rotate);
		operatingAnim.setInterpolator(new LinearInterpolator());

		// When the package is gone, the animation and the timer are skipped, so only the dialog
		// closes the screen.
		if (!isUninstalled) {
			if (operatingAnim != null) {
				infoOperating.startAnimation(operatingAnim);
			}

			timer = new Timer();
			// The task runs on the Timer's own background thread, which is why it only passes
			// values to the handler and never touches views.
			timer.scheduleAtFixedRate(new TimerTask() {

				@Override
				public void run() {
					if (timerTime >= 4) {
						timerTime = 0;
					} else {
						timerTime++;
					}

					Message message = new Message();
					message.what = timerTime;
					handler.sendMessage(message);
				}
			}, 0, 200);
		}
	}

	/**
	 * 收集boost杀掉的内存
	 */
	private void collectionBoostResult(String pkgName) {
		// Reads available memory just before and just after GameBoosterActivity.killProcesses and
		// reports (after - before) / before. For example, 500 MB before and 600 MB after give 0.2,
		// which lands in "10%-20%" because each bucket includes its upper bound. No change or a
		// drop is reported as "<0".
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		long beforeBoost = memoryInfo.availMem;
		Utils.formatSize(context, beforeBoost);
		GameBoosterActivity.killProcesses(context, pkgName);
		// The same MemoryInfo is reused; getMemoryInfo fills its fields again with the new
		// reading.
		activityManager.getMemoryInfo(memoryInfo);
		long afterBoost = memoryInfo.availMem;
		Utils.formatSize(context, afterBoost);
		double percent = (double) (afterBoost - beforeBoost) / beforeBoost;
		long boostCount = sp.getLong("boostCount", 0);
		// Only boost 1 and every tenth boost (10, 20, ...) send an event, with the count as its
		// label; the other boosts still kill processes but send nothing.
		if (boostCount % 10 == 0 || boostCount == 1) {
			if (percent <= 0.0) {
				EasyTracker.getInstance(context).send(
						MapBuilder.createEvent("boost_result", "<0", boostCount + "", 0L).build());
			} else if (percent > 0.0 && percent <= 0.1) {
				EasyTracker.getInstance(context).send(
						MapBuilder.createEvent("boost_result", "0-10%", boostCount + "", 0L).build());
			} else if (percent > 0.1 && percent <= 0.2) {
				EasyTracker.getInstance(context).send(
						MapBuilder.createEvent("boost_result", "10%-20%", boostCount + "", 0L).build());
			} else if (percent > 0.2 && percent <= 0.3) {
				EasyTracker.getInstance(context).send(
						MapBuilder.createEvent("boost_result", "20%-30%", boostCount + "", 0L).build());
			} else if (percent > 0.3 && percent <= 0.4) {
				EasyTracker.getInstance(context).send(
						MapBuilder.createEvent("boost_result", "30%-40%", boostCount + "", 0L).build());
			} else if (percent > 0.4 && percent <= 0.5) {
				EasyTracker.getInstance(context).send(
						MapBuilder.createEvent("boost_result", "40%-50%", boostCount + "", 0L).build());
			} else if (percent > 0.5 && percent <= 0.6) {
				EasyTracker.getInstance(context).send(
						MapBuilder.createEvent("boost_result", "50%-60%", boostCount + "", 0L).build());
			} else if (percent > 0.6 && percent <= 0.7) {
				EasyTracker.getInstance(context).send(
						MapBuilder.createEvent("boost_result", "60%-70%", boostCount + "", 0L).build());
			} else if (percent > 0.7 && percent <= 0.8) {
				EasyTracker.getInstance(context).send(
						MapBuilder.createEvent("boost_result", "70%-80%", boostCount + "", 0L).build());
			} else if (percent > 0.8 && percent <= 0.9) {
				EasyTracker.getInstance(context).send(
						MapBuilder.createEvent("boost_result", "80%-90%", boostCount + "", 0L).build());
			} else if (percent > 0.9) {
				EasyTracker.getInstance(context).send(
						MapBuilder.createEvent("boost_result", ">90%", boostCount + "", 0L).build());
			}
		}
	}

}

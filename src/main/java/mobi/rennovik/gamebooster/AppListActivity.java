/*
 * Lets the user pick more apps from the installed launchable ones and saves the picks to the
 * database. onCreate takes the already chosen package names from the intent, reads the game
 * package set from shared preferences, and reuses an adapter and app list kept in static fields of
 * GameBoosterActivity; a background scan runs only while that adapter's load flag is still true,
 * as it is for a newly created one. The scan thread builds one AppInfo per app and posts each to
 * handler on the main thread, which adds it to the adapter; a final empty message triggers a sort
 * by name. Checked items gather in the static selectApps list, Save inserts them on a thread and
 * broadcasts completion, and finish clears their selection flags.
 */
package mobi.rennovik.gamebooster;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class AppListActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "AppListActivity";
	/**
	 * Static and replaced by a new list in initData on each onCreate. getView adds an item when it
	 * draws a checked row, and the item click handler removes it when it is unchecked.
	 */
	public static List<AppInfo> selectApps = null;
	private Context context = this;
	/**
	 * getExtras returns null when the caller passed no extras, so the caller must supply this list
	 * or onCreate fails at the next read.
	 */
	public List<String> selectAppsPkgName;
	private EditText app_name_filter;
	private ImageView clear_filter;
	private ListView listView;
	private Button save;
	private Button cancel;
	private LinearLayout loadProgress;
	AppDBHelper dbHelper = null;

	private SharedPreferences sp;
	private Set<String> gamePkgNames;

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before setContentView adds content, so this call has
		// to stay first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_list_multi_selection_view);
		getWindow().setBackgroundDrawable(null);
		selectAppsPkgName = getIntent().getExtras().getStringArrayList("selectAppsPkgName");
		sp = context.getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE);
		// The scan checks for a null set and then treats no package as a game.
		gamePkgNames = SharedPreferencesHandler.getStringSet(sp, Constants.SP_GAME_PACKAGE_NAME, null);
		initScreen();
		// initScreen must run first because initData sets the adapter on listView; the static
		// adapter may still be null there, and the block below then creates it and sets it again.
		initData();
		if (GameBoosterActivity.appListAdapter == null) {
			if (GameBoosterActivity.appInfosList == null) {
				GameBoosterActivity.appInfosList = new ArrayList<AppInfo>();
			}
			GameBoosterActivity.appListAdapter = new AppListAdapter(context, GameBoosterActivity.appInfosList);
			GameBoosterActivity.appListAdapter.setLoad(true);
			listView.setAdapter(GameBoosterActivity.appListAdapter);
		}
		// Clears any filter left from an earlier visit, so every app shows and the list is sorted
		// again with the current sort type.
		GameBoosterActivity.appListAdapter.filter("");
		if (GameBoosterActivity.appListAdapter.isLoad()) {
			query();
		} else {
			if (loadProgress.getVisibility() != View.GONE) {
				loadProgress.setVisibility(View.GONE);
			}
		}
	}

	private void query() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				queryNotSelectApps(context);
			}
		});
		// The flag is cleared before the thread starts, so a later onCreate that reuses the same
		// static adapter keeps its items and does not scan again.
		GameBoosterActivity.appListAdapter.setLoad(false);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clear_filter:
			app_name_filter.setText("");
			break;
		case R.id.save:
			// The insert runs off the main thread and waits for GameBoosterActivity.lock; the
			// broadcast is sent only after insertApps returns, so receivers can read the new rows.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					synchronized (GameBoosterActivity.lock) {
						dbHelper.insertApps(selectApps);
					}
					context.sendBroadcast(new Intent(GameBoosterActivity.INSERT_INTO_DB_COMPLETE));
				}
			});
			thread.start();
			// The toast and finish happen at once, without waiting for the save thread.
			Toast.makeText(context, context.getResources().getString(R.string.delete_desc), Toast.LENGTH_LONG).show();
			// This result code lets the caller reload after the save.
			setResult(GameBoosterActivity.SELECT_APP_RESPONSE_CODE, new Intent());
			finish();
			break;
		case R.id.cancel:
			finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		// Selection flags live on the AppInfo objects held by the shared static adapter, so they
		// are cleared here to show those apps unchecked on the next visit.
		for(AppInfo info:selectApps){
			info.setSelect(false);
		}
	}

	private void initScreen() {
		app_name_filter = (EditText) findViewById(R.id.app_name_filter);
		app_name_filter.addTextChangedListener(filterTextWatcher);
		app_name_filter.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The hint string can sit in the field as real text; a touch removes it. Returning
				// false lets the EditText still handle the touch normally.
				if (app_name_filter.getText().toString()
						.equals(context.getResources().getString(R.string.search_hint))) {
					app_name_filter.setText("");
				}
				return false;
			}
		});
		clear_filter = (ImageView) findViewById(R.id.clear_filter);
		clear_filter.setOnClickListener(this);
		listView = (ListView) findViewById(R.id.all_app_listView);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the adapter's filtered list, not the full list.
				AppInfo appInfo = (AppInfo) GameBoosterActivity.appListAdapter.getItem(position);
				// Only the flag is toggled here; a newly checked item reaches selectApps when
				// notifyDataSetChanged makes getView redraw its row.
				appInfo.setSelect(!appInfo.isSelect());
				if (!appInfo.isSelect()) {
					selectApps.remove(appInfo);
				}
				GameBoosterActivity.appListAdapter.notifyDataSetChanged();
			}
		});
		save = (Button) findViewById(R.id.save);
		save.setOnClickListener(this);
		cancel = (Button) findViewById(R.id.cancel);
		cancel.setOnClickListener(this);
		loadProgress = (LinearLayout) findViewById(R.id.loading_progress_bar);
	}

	private void initData() {
		selectApps = new ArrayList<AppInfo>();
		dbHelper = new AppDBHelper(context);
		listView.setAdapter(GameBoosterActivity.appListAdapter);
	}

	/**
	 * Built during activity construction on the main thread, so messages sent from the scan thread
	 * are handled there. what equal to 1 marks a game, an AppInfo is added to the adapter, and a
	 * message with no object marks the end of the scan. The progress bar is hidden by the first
	 * message handled.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (listView != null) {
				AppInfo appInfo = (AppInfo) msg.obj;
				if (appInfo != null) {
					boolean isGame = false;
					if (msg.what == 1)
						isGame = true;
					GameBoosterActivity.appListAdapter.add(appInfo, isGame);
				}
				// 空消息表示加载结束，进行排序
				if (appInfo == null) {
					// sort(int) does nothing when the type is unchanged, but each add has already
					// refiltered and re-sorted with the current type.
					GameBoosterActivity.appListAdapter.sort(AppListBaseAdapter.SORT_BY_NAME_ASC);
				}
				if (loadProgress.getVisibility() != View.GONE) {
					loadProgress.setVisibility(View.GONE);
				}
			}

		};
	};

	public void queryNotSelectApps(Context context) {
		PackageManager pm = context.getPackageManager();
		final int iconSize = (int) context.getResources().getDimension(android.R.dimen.app_icon_size);
		List<ResolveInfo> resolveInfos = Utils.getResolveInfos(context);
		for (ResolveInfo rInfo : resolveInfos) {
			String pkgName = rInfo.activityInfo.packageName;
			// Skips apps the caller already holds and this app's own package.
			if (selectAppsPkgName.contains(pkgName) || "mobi.rennovik.gamebooster".equals(pkgName))
				continue;
			AppInfo appInfo = new AppInfo();
			Drawable drawable = rInfo.loadIcon(pm);
			try {
				// An OutOfMemoryError while resizing leaves the icon unset, and getView then draws
				// the default icon instead.
				drawable = Utils.resizeDrawable(drawable, iconSize, iconSize);
				if (drawable != null) {
					appInfo.setAppIcon(((BitmapDrawable) drawable).getBitmap());
				}
			} catch (OutOfMemoryError e) {
				System.gc();
			}
			appInfo.setAppLabel(rInfo.loadLabel(pm).toString());
			appInfo.setPkgName(pkgName);
			// The adapter's add ignores its isGame argument, so this flag on the object is what
			// puts games first and shows the game marker.
			if (gamePkgNames != null && gamePkgNames.contains(pkgName)) {
				appInfo.setGame(true);
			}
			Message msg = this.handler.obtainMessage();
			if (gamePkgNames != null && gamePkgNames.contains(pkgName)) {
				msg.what = 1;
			}
			msg.obj = appInfo;
			msg.sendToTarget();
		}
		// This message has no object, which the handler reads as the end of the scan.
		Message msg = this.handler.obtainMessage();
		msg.obj = null;
		msg.sendToTarget();
	}

	private TextWatcher filterTextWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		// The list is refiltered on every keystroke, matching labels by case-insensitive
		// substring.
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String keyword = s.toString();
			if (GameBoosterActivity.appListAdapter != null)
				GameBoosterActivity.appListAdapter.filter(keyword);
		}
	};

	/**
	 * isLoad starts true and query sets it false once a scan has been started.
	 */
	class AppListAdapter extends AppListBaseAdapter {
		private LayoutInflater inflater;
		private Context context = null;
		private boolean isLoad = true;

		public AppListAdapter(Context context, List<AppInfo> appList) {
			super(context, appList);
			this.context = context;
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public boolean isLoad() {
			return isLoad;
		}

		public void setLoad(boolean isLoad) {
			this.isLoad = isLoad;
		}

		class ViewHandler {
			CheckBox app_check;
			ImageView app_icon;
			TextView app_name;
			LinearLayout app_selected_bar;
			ImageView game_flag;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHandler viewHandler;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.app_list_multi_selection_list_item, parent, false);
				viewHandler = new ViewHandler();
				viewHandler.app_icon = (ImageView) convertView.findViewById(R.id.app_icon);
				viewHandler.app_name = (TextView) convertView.findViewById(R.id.app_name);
				viewHandler.app_check = (CheckBox) convertView.findViewById(R.id.app_check);
				viewHandler.app_selected_bar = (LinearLayout) convertView.findViewById(R.id.app_selected_bar);
				viewHandler.game_flag = (ImageView) convertView.findViewById(R.id.game_flag);
				// The checkbox ignores clicks so that taps reach the list's item click listener,
				// which toggles the selection.
				viewHandler.app_check.setClickable(false);
				convertView.setTag(viewHandler);
				convertView.setTag(R.id.app_check, viewHandler.app_check);
				convertView.setTag(R.id.app_icon, viewHandler.app_icon);
				convertView.setTag(R.id.app_name, viewHandler.app_name);
			} else {
				viewHandler = (ViewHandler) convertView.getTag();
			}
			viewHandler.app_check.setTag(Integer.valueOf(position));
			viewHandler.game_flag.setTag(Integer.valueOf(position));
			AppInfo info = (AppInfo) super.getItem(position);
			viewHandler.app_name.setText(info.getAppLabel());
			Bitmap bitmap = info.getAppIcon();
			if (bitmap == null) {
				bitmap = Utils.getDefaultIconBitmap(context);
			}
			viewHandler.app_icon.setImageBitmap(bitmap);
			viewHandler.app_check.setChecked(info.isSelect());
			if (info.isGame()) {
				viewHandler.game_flag.setVisibility(View.VISIBLE);
			} else {
				viewHandler.game_flag.setVisibility(View.GONE);
			}
			// INVISIBLE keeps the bar's space, so rows do not change height when toggled.
			viewHandler.app_selected_bar.setVisibility(info.isSelect() ? View.VISIBLE : View.INVISIBLE);
			// Rows are redrawn on every scroll and data change, so the contains check stops one
			// app being added to selectApps twice.
			if(info.isSelect() && !selectApps.contains(info)){
				selectApps.add(info);
			}
			return convertView;
		}
	}
}

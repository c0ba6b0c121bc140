/*
 * Stores the user's chosen apps in a single SQLite table named appinfo and reads them back as
 * AppInfo objects. Each public method opens the writable database through the helper, runs one
 * statement or query, and closes the database again. Rows hold the label, package name, intent
 * string, selection flag and an optional icon, which Utils converts between Bitmap and bytes. The
 * table has no unique constraint on pkgName, so repeated inserts of one package make several rows;
 * isExistAppByPkgName reports whether at least one row matches.
 */
package mobi.rennovik.gamebooster;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class AppDBHelper extends SQLiteOpenHelper {

	public static final String TABLE_NAME = "appinfo";
	public static final String DATABASE_NAME = "apps";
	private static final int DATABASE_VERSION = 1;

	public AppDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Columns other than id and appIcon have no declared type, so SQLite keeps each value in
		// whatever storage class it was bound with.
		db.execSQL("create table appinfo( id integer primary key autoincrement,appLable,pkgName,appIcon BLOB,intent,isSelect )");
	}

	/**
	 * DATABASE_VERSION is 1 and this body is empty, so raising the version would leave the
	 * existing table exactly as it is.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	public void insert(AppInfo appInfo) {
		// 获取APPInfo数据库
		SQLiteDatabase db = getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put("appLable", appInfo.getAppLabel());
			values.put("pkgName", appInfo.getPkgName());
			values.put("intent", appInfo.getIntent());
			values.put("isSelect", appInfo.isSelect());
			// When there is no icon the column is left out and the row stores NULL, which
			// getAllAppInfo checks before decoding.
			if (appInfo.getAppIcon() != null) {
				values.put("appIcon", Utils.bitmapToByteArray(appInfo.getAppIcon()));
			}
			db.insert("appinfo", null, values);
		} finally {
			db.close();
		}

	}

	public void insertApps(List<AppInfo> appInfos) {
		// 获取APPInfo数据库
		SQLiteDatabase db = getWritableDatabase();
		// All rows of the list go into one transaction, so the batch is committed together or not
		// at all; an empty list commits nothing.
		db.beginTransaction();// 手动设置开始事务
		try {
			for (AppInfo appInfo : appInfos) {
				ContentValues values = new ContentValues();
				values.put("appLable", appInfo.getAppLabel());
				values.put("pkgName", appInfo.getPkgName());
				values.put("intent", appInfo.getIntent());
				values.put("isSelect", appInfo.isSelect());
				if (appInfo.getAppIcon() != null) {
					values.put("appIcon", Utils.bitmapToByteArray(appInfo.getAppIcon()));
				}
				db.insert("appinfo", null, values);
			}
			db.setTransactionSuccessful();// 设置事务处理成功，不设置会自动回滚不提交
		} finally {
			db.endTransaction();// 处理完成
			db.close();
		}
	}
	public void deleteAppInfoByPkgName(String pkgName) {
		SQLiteDatabase db = getWritableDatabase();
		// String.valueOf on a null reference yields the text "null", so a null argument deletes
		// rows whose pkgName is that text, not rows holding SQL NULL.
		db.execSQL("delete from appinfo where pkgName = ?", new Object[] { String.valueOf(pkgName) });
		db.close();
	}
	/**
	 * 获取数据库中全部记录数
	 * 
	 * @return
	 */
	public int getAppInfoCount() {
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = null;
		int count = 0;
		try {
			cursor = db.rawQuery("select count(*) from appinfo", null);
			// count(*) always returns exactly one row, so moveToFirst succeeds even on an empty
			// table and the count is 0.
			cursor.moveToFirst();
			count = cursor.getInt(0);// 获取总记录数
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.close();
		}
		return count;
	}
	public List<AppInfo> getAllAppInfo() {
		List<AppInfo> appInfos = new ArrayList<AppInfo>();
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select * from appinfo", null);
			// The id and isSelect columns are not read back, so the returned objects keep the
			// selection state a new AppInfo starts with; an empty table gives an empty list.
			while (cursor != null && cursor.moveToNext()) { // 判断游标是否为空
				AppInfo appInfo = new AppInfo();
				appInfo.setAppLabel(cursor.getString(cursor.getColumnIndex("appLable")));
				appInfo.setIntent(cursor.getString(cursor.getColumnIndex("intent")));
				byte[] buffer = cursor.getBlob(cursor.getColumnIndex("appIcon"));// 获取应用的图标
				if (buffer != null) {
					appInfo.setAppIcon(Utils.byteArrayToBitmap(buffer));
				}
				appInfo.setPkgName(cursor.getString(cursor.getColumnIndex("pkgName")));
				appInfos.add(appInfo);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.close();
		}
		return appInfos;
	}
	public boolean isExistAppByPkgName(String pkgName){
		boolean isExist = false;
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = null;
		String sql = "select * from appinfo where pkgName=?";
		try {
			cursor = db.rawQuery(sql, new String[] { String.valueOf(pkgName) });
			// The loop stops at the first row, so it only answers whether at least one row
			// matches.
			while (cursor != null && cursor.moveToNext()) { // 判断游标是否为空
				isExist = true;
				break;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.close();
		}
		return isExist;
	}
}

/*
 * Mutable holder for one app's label, package name, intent string, icon bitmap and two flags.
 * Every getter returns its field as stored, and every setter overwrites it with no checks, so null
 * values pass straight through.
 */
package mobi.rennovik.gamebooster;

import android.graphics.Bitmap;

/**
 * One app as the grid, the picker and the "appinfo" table see it.
 */
public class AppInfo {
	private String appLabel;
	private String pkgName;
	private String intent;
	private Bitmap appIcon;
	/**
	 * Set when an app is tapped in the picker's list, as AddGamesTest checks after an item click.
	 */
	private boolean isSelect;
	/**
	 * The picker's adapter sorts games ahead of the other apps, whatever their labels.
	 */
	private boolean isGame;

	public String getAppLabel() {
		return appLabel;
	}

	public void setAppLabel(String appLabel) {
		this.appLabel = appLabel;
	}

	public String getPkgName() {
		return pkgName;
	}

	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}

	public String getIntent() {
		return intent;
	}

	public void setIntent(String intent) {
		this.intent = intent;
	}

	public Bitmap getAppIcon() {
		return appIcon;
	}

	public void setAppIcon(Bitmap appIcon) {
		this.appIcon = appIcon;
	}

	public boolean isSelect() {
		return isSelect;
	}

	public void setSelect(boolean isSelect) {
		this.isSelect = isSelect;
	}

	public boolean isGame() {
		return isGame;
	}

	public void setGame(boolean isGame) {
		this.isGame = isGame;
	}
}

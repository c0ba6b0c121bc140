/*
 * Carries one recommended app's package name, title, description, icon and promotion image paths
 * and download path, and can travel between processes or in intents as a Parcelable. A Parcel has
 * no field names, so writeToParcel and CREATOR.createFromParcel must handle the six strings in the
 * same order. A new field has to be added at the same position in both.
 */
package mobi.rennovik.common;

import android.os.Parcel;
import android.os.Parcelable;

public class RecommendApp implements Parcelable{

	private String mPackageName;

	private String mTitle;

	private String mDescription;

	private String mIconPath;

	private String mPromotionImagePath;
	
	private String downloadPath;

	/**
	 * Leaves every field null; CREATOR fills them through the setters.
	 */
	public RecommendApp() {
		
	}
	public RecommendApp(String packageName, String title, String description,
			String iconPath, String promotionImagePath,String downloadPath) {
		setPackageName(packageName);
		setTitle(title);
		setDescription(description);
		setIconPath(iconPath);
		setDownloadPath(downloadPath);
		setPromotionImagePath(promotionImagePath);
	}

	public void setPackageName(String packageName) {
		mPackageName = packageName;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setIconPath(String iconPath) {
		mIconPath = iconPath;
	}

	public void setPromotionImagePath(String promotionImagePath) {
		mPromotionImagePath = promotionImagePath;
	}

	public String getIconPath() {
		return mIconPath;
	}

	public String getPromotionImagePath() {
		return mPromotionImagePath;
	}
	public static final Parcelable.Creator<RecommendApp> CREATOR = new Parcelable.Creator<RecommendApp>() {
		public RecommendApp createFromParcel(Parcel in) {
			RecommendApp app = new RecommendApp();
			
			app.setPackageName(in.readString());
			app.setTitle(in.readString());
			app.setDescription(in.readString());
			app.setIconPath(in.readString());
			app.setPromotionImagePath(in.readString());
			app.setDownloadPath(in.readString());

			return app;
		}

		// Used by the platform when unparcelling arrays of this type.
		public RecommendApp[] newArray(int size) {
			return new RecommendApp[size];
		}
	};

	@Override
	public int describeContents() {
		// Returns 0 because no field holds a file descriptor.
		return 0;
	}


	public void setDownloadPath(String downloadPath) {
		this.downloadPath = downloadPath;
	}
	public String getDownloadPath() {
		return downloadPath;
	}
	/**
	 * Parcel writes null strings as null and readString returns them as null, so absent paths
	 * survive the round trip.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getPackageName());
		dest.writeString(getTitle());
		dest.writeString(getDescription());
		dest.writeString(getIconPath());
		dest.writeString(getPromotionImagePath());
		dest.writeString(getDownloadPath());

	}

}

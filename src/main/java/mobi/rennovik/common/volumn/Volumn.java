/*
 * Holds a storage volume's label, mount point and removable flag; the mount point can be read with
 * a trailing slash, and toString joins all three for display.
 */
package mobi.rennovik.common.volumn;

public class Volumn {

	private String mLabel;
	private String mMountPoint;
	/**
	 * Set only by the constructor, since it has no setter.
	 */
	private boolean mRemovable;

	public Volumn(String label, String mountPoint, boolean removable) {
		mLabel = label;
		mMountPoint = mountPoint;
		mRemovable = removable;
	}

	public String getLabel() {
		return mLabel;
	}

	public void setLabel(String label) {
		mLabel = label;
	}

	public String getMountPoint() {
		return mMountPoint;
	}

	public String getMountPointEndedWithSlash() {
		
		// For example, "/mnt/sdcard" becomes "/mnt/sdcard/" while "/" stays unchanged; a null
		// mount point throws NullPointerException here.
		return  getMountPoint().endsWith("/") ? getMountPoint() : (getMountPoint() + "/");
	}

	public void setMountPoint(String mountPoint) {
		mMountPoint = mountPoint;
	}

	@Override
	public String toString() {
		return "label: " + getLabel() + ", mount point: " + getMountPoint() + ", removable: " + isRemovable();
	}

	public boolean isRemovable() {
		return mRemovable;
	}

}

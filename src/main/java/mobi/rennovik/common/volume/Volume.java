/*
 * Describes one storage volume by label, mount point and removable flag. Label and mount point can
 * be reset later, removable stays fixed, and writable starts true.
 */
package mobi.rennovik.common.volume;

public class Volume {
    private String mMountPoint;
    private String mLabel;
    private boolean mRemovable;
    private boolean mWritable;

    public Volume(String label, String mountPoint, boolean removable) {
        super();
        mLabel = label;
        mMountPoint = mountPoint;
        mRemovable = removable;
        // writable by default
        mWritable = true;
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
    
    /**
     * Appends a slash only when missing, so "/mnt/sdcard" becomes "/mnt/sdcard/" while "/" stays
     * "/"; a null mount point throws here.
     */
    public String getMountPointEndedWithSlash() {
    	if (getMountPoint().endsWith("/")) {
    		return getMountPoint();
    	} else {
    		return getMountPoint() + "/";
    	}
    }

    public void setMountPoint(String mountPoint) {
        mMountPoint = mountPoint;
    }
    
    /**
     * The writable flag is not included.
     */
    @Override
    public String toString() {
        return "label: " + getLabel()
                + ", mount point: " + getMountPoint()
                + ", removable: " + isRemovable();
    }

    public boolean isRemovable() {
        return mRemovable;
    }

    public boolean isWritable() {
        return mWritable;
    }

    public void setWritable(boolean writable) {
        mWritable = writable;
    }
}

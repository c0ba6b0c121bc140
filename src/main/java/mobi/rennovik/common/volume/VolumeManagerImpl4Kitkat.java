/*
 * Builds the list of storage volumes from the device's primary external storage plus any
 * SECONDARY_STORAGE paths that appear as mount points in /proc/mounts. The constructor and
 * refresh() run the same two steps in order: loadProcMountInfo() snapshots the mount table, then
 * initVolumes() rebuilds mVolumeList, whose secondary entries depend on that snapshot through
 * getMountStatus(). getBestVolume() and getDebugInfo() only read the state those steps leave
 * behind.
 */
package mobi.rennovik.common.volume;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class VolumeManagerImpl4Kitkat implements VolumeManager{
	
	public static final String MOUNT_INFO_FILE_PATH = "/proc/mounts";
	/**
	 * One raw line of /proc/mounts per entry, replaced by each load; stays empty if the file can't
	 * be read, which leaves no secondary volumes.
	 */
	private List<String> mProcMountList = null;
	public static final String ENV_SECONDARY_STORAGE = "SECONDARY_STORAGE";
	Context mContext;
	List<Volume> mVolumeList = new ArrayList<Volume>();
	
	private static enum MountStatus{
		NOT_MOUNTED, MOUNTED_READ, MOUNTED_READ_WRITE
	}
	
	public static VolumeManagerImpl4Kitkat newInstance(Context appContext){
		return new VolumeManagerImpl4Kitkat(appContext);
	}
	
	public VolumeManagerImpl4Kitkat(Context context){
		mContext = context;
		loadProcMountInfo();
		initVolumes();
	}
	
	private void loadProcMountInfo() {
		BufferedReader br = null;
		String str;
		
		mProcMountList = new ArrayList<String>();
		try {
			br = new BufferedReader(new FileReader(MOUNT_INFO_FILE_PATH));
			while ((str = br.readLine()) != null) {
				mProcMountList.add(str);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Matches the path, without a trailing slash, padded by spaces so it only hits a whole
	 * mount-point field: "/mnt/ext/" matches "dev /mnt/ext vfat rw,relatime 0 0" as
	 * MOUNTED_READ_WRITE. The first matching line wins, and any " rw" on it counts as read-write.
	 */
	private MountStatus getMountStatus(String path){
		MountStatus status = MountStatus.NOT_MOUNTED;
		
		if(path.endsWith("/")){
			path = path.substring(0, path.length() - 1);
		}
		
		int count = mProcMountList.size();
		String mount_point_item = " "+path+" ";
		for(int i = 0; i < count; i++){
			String mount_info_item = mProcMountList.get(i);
			if(mount_info_item.contains(mount_point_item)){
				if(mount_info_item.contains(" rw")){
					status = MountStatus.MOUNTED_READ_WRITE;
				}else{
					status = MountStatus.MOUNTED_READ;
				}
				break;
			}
		}
		
		return status;
	}
	
	/**
	 * Clears and refills the same list object, so a list returned earlier by getVolumeList() sees
	 * the new contents.
	 */
	private void initVolumes(){
		mVolumeList.clear();
		
		File primaryExternalStorage = Environment.getExternalStorageDirectory();
		Volume primaryVolume = null;
		
		if(primaryExternalStorage != null){
			String primaryPath = primaryExternalStorage.getAbsolutePath();
			boolean primaryRemovable = Environment.isExternalStorageRemovable();
			primaryVolume = new Volume("", primaryPath, primaryRemovable);
			// The primary volume is marked writable without the directory test used for secondary
			// ones.
			primaryVolume.setWritable(true);
			mVolumeList.add(primaryVolume);
		}
		
		File[] externalFileDirs = mContext.getExternalFilesDirs(null);
		int externalFileDirsNum = externalFileDirs.length;
		// SECONDARY_STORAGE is only read when the app has more than one external files directory;
		// one entry means primary storage only.
		if(externalFileDirsNum > 1){
			String envSSValue = System.getenv(ENV_SECONDARY_STORAGE);
			if(envSSValue != null){
				// The variable is colon-separated; each path is kept only if /proc/mounts lists it
				// as mounted.
				String[] others = envSSValue.split(":");
				for(String oValue : others){
					MountStatus mountStatus = getMountStatus(oValue);
					if(mountStatus != MountStatus.NOT_MOUNTED){
						// Secondary storage is removable whether it is mounted read-only or read-write;
						// writability is checked separately by creating a directory on it.
						Volume v = new Volume("", oValue, true);
						v.setWritable(VolumeUtils.isDirWritable(oValue));
						mVolumeList.add(v);
					}
				}
			}
		}
		
		mContext.getExternalCacheDirs();
		
	}
	
	@Override
	public List<Volume> getVolumeList() {
		return mVolumeList;
	}
	
	@Override
	public Volume getBestVolume(){
		for(Volume volume : mVolumeList){
			if(volume.isRemovable() && volume.isWritable()){
				return volume;
			}
		}
		
		for(Volume volume : mVolumeList){
			if(volume.isWritable()){
				return volume;
			}
		}
		
		return null;
	}
	
	@Override
	public String getDebugInfo(){
		StringBuffer buff = new StringBuffer();

		buff.append("\n--volume list--\n");
		
		for(Volume volume : mVolumeList){
			buff.append(volume.getMountPoint()).append(" ");
			buff.append(volume.isRemovable()).append(" ");
			buff.append(volume.isWritable()).append(" ");
			
			buff.append("(").append(VolumeUtils.formatSize(VolumeUtils.getAvailExternalStorageSize(volume.getMountPoint())));
			buff.append("/").append(VolumeUtils.formatSize(VolumeUtils.getTotalExternalStorageSize(volume.getMountPoint())));
			buff.append(")\n");
		}
		
		buff.append("\n--env--\n");
		String value = System.getenv(ENV_SECONDARY_STORAGE);
		if(value == null){
			value = "null";
		}
		buff.append(value).append("\n");
		
		buff.append("\n--mount info--\n");
		if(mProcMountList != null){
			for (String str : mProcMountList) {
				buff.append(str);
				buff.append("\n");
			}
		} else{
			buff.append("null\n");
		}
		
		return buff.toString();
	}

	@Override
	public void refresh() {
		loadProcMountInfo();
		initVolumes();
	}

	@Override
	public boolean isPathInBadMountPoint(String path){
		return false;
	}
	
}

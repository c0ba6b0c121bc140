/*
 * Finds the device's storage volumes by collecting candidate mount points from the
 * SECONDARY_STORAGE environment variable, /etc/vold.fstab, /etc/vold.conf, the platform
 * external-storage API and pattern matches over /proc/mounts. Every candidate goes through the
 * same steps: strip one trailing slash, require the path to exist, resolve a symlink, drop
 * duplicates, and require it to appear in /proc/mounts. The full list and its removable, SD and
 * ext-SD subsets are built lazily and cached until refresh() rebuilds them all. getBestVolume()
 * picks a writable removable volume first and otherwise falls back to the first writable volume in
 * discovery order.
 */
package mobi.rennovik.common.volume;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds cached lists built from one snapshot of /proc/mounts, and has no synchronisation on any of
 * them.
 */
public class VolumeManagerImpl implements VolumeManager {

	public static final String TAG = VolumeManagerImpl.class.getSimpleName();
	
	/**three files in linux*/
	public static final String FROYO_VOLUME_CONFIG_FILE_PATH = "/etc/vold.fstab";
	public static final String ECLAIR_VOLUME_CONFIG_FILE_PATH = "/etc/vold.conf";	
	public static final String MOUNT_INFO_FILE_PATH = "/proc/mounts"; 
	
	/**
	 * Both vold config parsers skip this path; the environment, API and /proc/mounts sources do
	 * not.
	 */
	public static final String EMULATED_LEGACY_PATH = "/storage/emulated/legacy"; 
	
	
	public static final String ENV_EXTERNAL_STORAGE = "EXTERNAL_STORAGE";
	/**
	 * Read as a colon-separated list of paths.
	 */
	public static final String ENV_SECONDARY_STORAGE = "SECONDARY_STORAGE";
	
	/**
	 * Null means not yet built. Insertion order follows the source order in getVolumeList, which
	 * decides the fallback in getBestVolume.
	 */
	private List<Volume> mVolumeList = null;
	
	/**
	 * Cached subsets of mVolumeList, null until their getter runs. The SD and ext-SD lists are
	 * each filtered from the removable list, not from one another.
	 */
	private List<Volume> mRemovableVolumeList = null;
	private List<Volume> mRemovableSDVolumeList = null;
	private List<Volume> mRemovableExtSDVolumeList = null;
	
	/**
	 * Raw lines of /proc/mounts. If it is empty, isMounted accepts every path.
	 */
	private List<String> mProcMountList = null;
	
	/**
	 * Holds only the mount points from /etc/vold.conf whose path did not exist.
	 */
	private List<String> mBadVolumeList = null;
	
	/**
	 * Log of every path rejected by checkMountPoint, shown by getDebugInfo.
	 */
	private StringBuffer mMountPointCheckHistory = null;
	
	/**
	 * The mExtSDPatterns field initialiser runs before this body, so the patterns are ready when
	 * initVolumes scans /proc/mounts.
	 */
	public VolumeManagerImpl() {
		initVolumes();
	}
	
	private void initVolumes() {
		// Must run first, because isMounted and parseExtSDFromMountInfo read mProcMountList while
		// the volume list is built.
		loadProcMountInfo();
		
		// Nulling the caches makes each getter below build fresh lists. Lists that callers
		// obtained earlier stay as stale snapshots.
		mVolumeList = null;
		mRemovableVolumeList = null;
		mRemovableSDVolumeList = null;
		mRemovableExtSDVolumeList = null;
		
		getVolumeList();
		// Order matters: the two SD getters read mRemovableVolumeList without a null check, so
		// this call must come before them.
		getRemovableMountPoints();
		getRemovableSDMountPoints();
		getRemovableExtSDMountPoints();
		
	}
	
	@Override
	public List<Volume> getVolumeList() {
		
		// Sources run in a fixed order: environment, fstab, vold.conf, API, /proc/mounts. A path
		// already added by an earlier source is skipped later by isMountPointExists.
		if (mVolumeList == null) {
			mVolumeList = new ArrayList<Volume>();
			// Bad list and check log are reset together with the volume list, so they describe
			// only the latest build.
			mBadVolumeList = new ArrayList<String>();
			mMountPointCheckHistory = new StringBuffer();
			
			/**read mount point from system environment */
			getStorageFromEnv();
			
			/**read mount point from froyo config file: /etc/vold.fstab */
			parseFroyoVolumeConfigFile();
			
			/**read mount point from eclair config file(for android 2.1): /etc/vold.conf */
			parseEclairVolumeConfigFile();
			
			/**read mount point from APIs */
			getStorageByAPI();		
			
			
			
			/*
			 * Suppose the extSD mount point is an emulated sdcard, there is no entry
			 * of it in system enviroment variables or system config files.
			 * So I have to parse it from /proc/mounts.
			 */
			parseExtSDFromMountInfo();
		}
		
		return mVolumeList;
	}
	
	private void getStorageByAPI() {
		// The duplicate and mount checks use the resolved path, but the stored Volume keeps the
		// API's original absolute path.
		File sdPath = Environment.getExternalStorageDirectory();
		if (sdPath != null) {
			String mountPoint = sdPath.getAbsolutePath();			
			mountPoint = removeSlashAtEnd(mountPoint);
			
			if (checkMountPoint(mountPoint)) {
				if (VolumeUtils.isSymLink(mountPoint)) {
					
					mountPoint = getSymLinkRealPath(mountPoint);
				}
				if (!isMountPointExists(mountPoint)) {
					if (isMounted(mountPoint)) {
						Volume volume;
						// When VolumeUtils.isGTFroyo() is true the platform's removable flag is
						// used; otherwise the volume is recorded as not removable.
						if (VolumeUtils.isGTFroyo()) {
							volume = new Volume("", sdPath.getAbsolutePath(), Environment.isExternalStorageRemovable());					
						} else {
							volume = new Volume("", sdPath.getAbsolutePath(), false);
						}
						volume.setWritable(VolumeUtils.isDirWritable(volume.getMountPoint()));
						mVolumeList.add(volume);
					}
				}
			}
		}
	}
	
	/**
	 * Get virtual storages from system env.
	 */	
	private void getStorageFromEnv() {
		String secondaryStorageStr = null;
		String mountPoint = null;
		
		secondaryStorageStr = System.getenv(ENV_SECONDARY_STORAGE);
		
		String[] vols;
		if (secondaryStorageStr != null) {
			// For example "/storage/sdcard1:/storage/usbdisk" yields two candidates, each checked
			// on its own.
			vols = secondaryStorageStr.split(":");
			for (String v : vols) {				
				mountPoint = removeSlashAtEnd(v);
				if (checkMountPoint(mountPoint)) {
					if (VolumeUtils.isSymLink(mountPoint)) {						
						mountPoint = getSymLinkRealPath(mountPoint);						
					}				
					if (!isMountPointExists(mountPoint)) {
						if (isMounted(mountPoint)) {
							// Every environment volume is marked removable and has an empty label.
							Volume volume = new Volume("", mountPoint, true);
							volume.setWritable(VolumeUtils.isDirWritable(mountPoint));
							mVolumeList.add(volume);
						}
					}
				}
			}			
		} else {
			return;
		}
	}
	
	private void parseEclairVolumeConfigFile() {
		File volCfg = new File(ECLAIR_VOLUME_CONFIG_FILE_PATH);
		
		// A missing file adds nothing; the other sources still run.
		if (!volCfg.exists()) {			
			return;
		}

		String mountPoint = null;

		BufferedReader br = null;

		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(volCfg)));

			String line;
			StringBuilder contentBuf = new StringBuilder();

			/* read file content */
			while ((line = br.readLine()) != null) {
				// The whole file goes into one string so the section pattern can span lines.
				contentBuf.append(line + "\n");
			}

			String content = contentBuf.toString();

			/* find volume sdcard section */
			Pattern sectionPattern = Pattern.compile("volume_sdcard\\s*\\{(.*?)\\}", Pattern.DOTALL);
			// DOTALL lets .*? cross newlines. Being reluctant, it stops at the first '}', and only
			// the first volume_sdcard section is used.
			Matcher sectionMatcher = sectionPattern.matcher(content);

			if (sectionMatcher.find()) {
				
				/* get volume section */
				content = sectionMatcher.group(1);

				/* find mount_point */
				Pattern mountPointPattern = Pattern.compile("mount_point\\s+([^\\s]+)");
				// Takes the token after mount_point up to whitespace; "mount_point /sdcard" gives
				// "/sdcard". Only the first occurrence counts.
				Matcher mountPointMatcher = mountPointPattern.matcher(content);
				if (mountPointMatcher.find()) {
					
					mountPoint = mountPointMatcher.group(1);
					
					mountPoint = removeSlashAtEnd(mountPoint);
					
					if (checkMountPoint(mountPoint)) {
					
						if (VolumeUtils.isSymLink(mountPoint)) {
							mountPoint = getSymLinkRealPath(mountPoint);
	
						}
						if (!isMountPointExists(mountPoint)) {
							if (isMounted(mountPoint)) {
								/* skip the emulated legacy path */
								if (!mountPoint.equals(EMULATED_LEGACY_PATH)) {
									// Volumes from this file get an empty label and are never
									// marked removable.
									Volume volume = new Volume("", mountPoint,
											false);
								
									volume.setWritable(VolumeUtils.isDirWritable(mountPoint));
									mVolumeList.add(volume);
								}
							}
						}
					} else {
						// Only this parser records a non-existent mount point as bad; the other
						// sources just drop it.
						mBadVolumeList.add(mountPoint);
					}
				}
			}
		} catch (FileNotFoundException fe) {
			// On a read error the stack trace is printed and any volume already added stays in the
			// list.
			fe.printStackTrace();
		} catch (IOException ie) {
			ie.printStackTrace();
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

	/*
	 * Example:
	 * dev_mount sdcard /mnt/sdcard 1
	 * 		[volume label]	[mount point]	[partition]
	 * dev_mount usb_disk /mnt/usb_storage auto
	 * 		[volume label]	[mount point]	[auto | partition]
	 */		
	/**
	 * 	Parse "/etc/vold.fstab" for froyo.
	 */	
	private void parseFroyoVolumeConfigFile() {
		File volCfg = new File(FROYO_VOLUME_CONFIG_FILE_PATH);				
		
		if (!volCfg.exists()) {			
			return;
		}
		
		String mountPoint = null;
		
		BufferedReader br = null;
			
		try {
			
			br = new BufferedReader(new InputStreamReader(new FileInputStream(volCfg)));				
			
			// Group 1 is the label, group 2 the mount point and group 3 the partition field
			// ("auto" or a number).
			Pattern pattern = Pattern.compile("^dev_mount\\s+([^\\s]+)\\s+([^\\s]+)\\s+([^\\s]+)\\s+");
			Matcher matcher;
			String line;
			while((line = br.readLine()) != null) {				
				// Trimming lets the ^ anchor match dev_mount lines that start with whitespace.
				line = line.trim();
				
				matcher = pattern.matcher(line);
				
				if (matcher.find()) {
					mountPoint = matcher.group(2);
					
					/* handle emulate sdcard section */
					/* Example:
					dev_mount	sdcard	/mnt/sdcard:/mnt/sdcard/sdcard	auto	/dev/block/vold/179:2	flags=displayname=MMC
					 */							
					int index = mountPoint.indexOf(":");
					// Keeps the first path of a colon list: "/mnt/sdcard:/mnt/sdcard/sdcard"
					// becomes "/mnt/sdcard". A leading colon (index 0) leaves the value unchanged.
					if (index > 0) {
						mountPoint = mountPoint.substring(0, index);						
					}
						
					mountPoint = removeSlashAtEnd(mountPoint);					

					if (checkMountPoint(mountPoint)) {
					
						if (VolumeUtils.isSymLink(mountPoint)) {
							mountPoint = getSymLinkRealPath(mountPoint); // get real path
						}
										
						if (!isMountPointExists(mountPoint)) {
							if (isMounted(mountPoint)) {
								if (!mountPoint.equals(EMULATED_LEGACY_PATH)) {
									// A volume is marked removable exactly when its partition
									// field is "auto"; e.g. "usb_disk /mnt/usb_storage auto" is
									// removable.
									Volume volume = new Volume(matcher.group(1), 
											mountPoint,
											matcher.group(3).equals("auto"));
									
									volume.setWritable(VolumeUtils.isDirWritable(mountPoint));
									mVolumeList.add(volume);
								}
							}
						}
					}
				}
			}
		} catch (FileNotFoundException fe) {
			fe.printStackTrace();
		} catch (IOException ie) {
			ie.printStackTrace();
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
	 * Parse "/proc/mounts" for external sdcard
	 */	
	private void parseExtSDFromMountInfo() {
		
		String mountPoint = null;		
		Pattern mountPattern = null;
		String patternStr = null;		
		
		Pattern[] patterns = new Pattern[mExtSDPatterns.length];
		for (int i = 0; i < mExtSDPatterns.length; i++) {
			patternStr = mExtSDPatterns[i];
			patternStr = patternStr.trim();
			// The surrounding whitespace forces a whole field. In "/dev/block/vold/179:33
			// /storage/sdcard1 vfat rw 0 0", group 1 is "/storage/sdcard1", while "/mnt/sdcard\d*"
			// cannot match "/mnt/sdcard/external_sd".
			mountPattern = Pattern.compile("\\s(" + patternStr + ")\\s");
			patterns[i] = mountPattern;
		}

		
		for (String line : mProcMountList) {
			for (Pattern pattern : patterns) {
				Matcher matcher = pattern.matcher(line);	
				
				if (matcher.find()) {
					mountPoint = matcher.group(1);
					mountPoint = removeSlashAtEnd(mountPoint);
					if (checkMountPoint(mountPoint)) {
						if (VolumeUtils.isSymLink(mountPoint)) {
							mountPoint = getSymLinkRealPath(mountPoint); // get real path
						}					
						
						if (!isMountPointExists(mountPoint)) {
							if (isMounted(mountPoint)) {
								// Every volume found here is marked removable and has an empty
								// label.
								Volume volume = new Volume("", mountPoint, true);
								volume.setWritable(VolumeUtils.isDirWritable(mountPoint));
								mVolumeList.add(volume);
							}
						}
					}
					// After the first matching pattern, even if its path is rejected, the line is
					// done, so each line adds at most one volume.
					break;
				}				
			}			
		}	
	}
	
	
	
	public List<String> getBadMountPointList() {
		return mBadVolumeList;
	}
	
	/**
	 * Removes just one slash: "/mnt/sdcard//" becomes "/mnt/sdcard/", and "/" becomes "". A null
	 * path throws.
	 */
	public String removeSlashAtEnd(String path) {
		if (path.endsWith("/")) {
			return path.substring(0, path.length()-1);
		}
		return path;
	}
	
	/**
	 * Exact string comparison, so callers strip the trailing slash and resolve symlinks first to
	 * make equal paths compare equal.
	 */
	public boolean isMountPointExists(String mountPoint) {
		
		boolean retVal = false;
		
		Volume v;
		int N = mVolumeList.size();
		for (int i = 0; i < N; i++) {
			v = mVolumeList.get(i);
			if (v.getMountPoint().equals(mountPoint)) {
				retVal = true;
				break;
			}
		}
		
		return retVal;
	}
	
	@Override
	public boolean isPathInBadMountPoint(String path) {
		
		boolean retVal = false;
		
		int N = mBadVolumeList.size();
		String badMountPoint;
		
		Volume goodVolume = VolumeUtils.getVolumeByPath(mVolumeList, path);
		
		String goodMountPoint;
		
		for (int i = 0; i < N; i++) {
			badMountPoint = mBadVolumeList.get(i);
			
			// The appended slash keeps bad "/sdcard" from matching "/sdcard2/x".
			if (! badMountPoint.endsWith("/")) {
				badMountPoint += "/" ;
			}
				
			if (path.startsWith(badMountPoint)) {
				
				if (goodVolume == null) {				
					retVal = true;
				} else {
					goodMountPoint = goodVolume.getMountPoint();
					
					if (!goodMountPoint.endsWith("/")) {
						goodMountPoint += "/" ;
					}
					if (goodMountPoint.length() < badMountPoint.length()) {
						retVal = true;
					}
				}								
				break;
			}
			
		}
		return retVal;		
	}
	
	private boolean isMounted(String mountPoint) {
		boolean r = false;
		
		String line, m;
		int N;
		
		if (mountPoint.endsWith("/")) {
			mountPoint = mountPoint.substring(0, mountPoint.length()-1);
		}
		
		if (mProcMountList.size() > 0) {
			N = mProcMountList.size();
			
			// The spaces make the match a whole field, so " /mnt/sdcard " does not match a line
			// that mounts "/mnt/sdcard2".
			m = " " + mountPoint + " ";
			
			for (int i = 0; i < N; i++) {
				line = mProcMountList.get(i);
				if (line.contains(m)) {
					r = true;
					break;
				}
			}
		} else {
			// With no /proc/mounts data this filter is turned off instead of rejecting every
			// candidate.
			r = true;			
		}
		
		return r;
	}

	/**
	 * Load message from /proc/mounts.
	 */
	private void loadProcMountInfo() {
		// Replaced on each load, so a failed read leaves it empty rather than keeping old lines.
		mProcMountList = new ArrayList<String>();
		String line;
		
		BufferedReader br = null;	
			
		try {
			br = new BufferedReader(new FileReader(MOUNT_INFO_FILE_PATH));
			
			
			while ((line = br.readLine()) != null) {				
				mProcMountList.add(line);								
			}				

		} catch (FileNotFoundException fe) {
			fe.printStackTrace();
		} catch (IOException ie) {
			ie.printStackTrace();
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
	
	/* For debug */
	public String getProcMountInfo() {
		StringBuilder sb = new StringBuilder();
		
		if (mProcMountList != null) {
			
			int N = mProcMountList.size();
			String line;
			for (int i = 0; i < N; i++) {
				line = mProcMountList.get(i);
				sb.append(line + "\n");
			}		
		}
		return sb.toString();
	}
	
	
	/**
	 * Keeps discovery order. It reads mVolumeList directly, so the list must already be built.
	 */
	public List<Volume> getRemovableMountPoints() {
		if (mRemovableVolumeList == null) {
			int N = mVolumeList.size();
			
			Volume vol;
			
			mRemovableVolumeList = new ArrayList<Volume>();
			
			for (int i = 0; i < N; i++) {
				vol = mVolumeList.get(i);
				
				if (vol.isRemovable()) {
					mRemovableVolumeList.add(vol);
				}
			}
		}
		return mRemovableVolumeList;
	}
	 
	private List<Volume> getRemovableSDMountPoints() {
		if (mRemovableSDVolumeList == null) {
			mRemovableSDVolumeList = new ArrayList<Volume>();

			int N = mRemovableVolumeList.size();

			Volume vol;
			for (int i = 0; i < N; i++) {
				vol = mRemovableVolumeList.get(i);
				// Case-insensitive substring test: "/storage/extSdCard" and "/storage/sdcard1"
				// both pass.
				if (vol.getMountPoint().toLowerCase().contains("sd")) {
					mRemovableSDVolumeList.add(vol);
				}
			}
		}
		return mRemovableSDVolumeList;
	}
	
	/**
	 * @return The removable volumes whose mount point contains both "sd" and "ext".
	 */
	private List<Volume> getRemovableExtSDMountPoints() {
		if (mRemovableExtSDVolumeList == null) {
			mRemovableExtSDVolumeList = new ArrayList<Volume>();

			int N = mRemovableVolumeList.size();

			Volume vol;
			for (int i = 0; i < N; i++) {
				vol = mRemovableVolumeList.get(i);
				// "/storage/extSdCard" passes both tests, while "/storage/sdcard1" fails the "ext"
				// test.
				if (vol.getMountPoint().toLowerCase().contains("sd") &&
						vol.getMountPoint().toLowerCase().contains("ext")) {
					mRemovableExtSDVolumeList.add(vol);
				}
			}
		}
		return mRemovableExtSDVolumeList;
	}
	
	/**
	 * 
	 * @return one best external storage.
	 */
	public Volume getBestRemovabaleVolume() {
		
		Volume volume = null;

		// Preference order is removable ext-SD, then removable SD, then any removable volume, each
		// taking the first entry. Returns null when none are removable.
		List<Volume> extSD = getRemovableExtSDMountPoints();
		if (extSD.size() > 0) {
			volume = extSD.get(0);
		} else {
			List<Volume> sdList = getRemovableSDMountPoints();
			if (sdList.size() > 0) {
				volume = sdList.get(0);
			} else {			
				List<Volume> vols = getRemovableMountPoints();
				if (vols.size() > 0) {
					volume = vols.get(0);
				}
			}
		}
		return volume;
	}
	
	@Override
	public Volume getBestVolume() {
		// A removable pick that is not writable is dropped in favour of the first writable volume
		// in discovery order. Null is returned when none is writable.
		Volume volume = getBestRemovabaleVolume();
		if (volume != null && volume.isWritable()) {
			return volume;
		}

		volume = null;
		List<Volume> vols = getVolumeList();
		for (Volume v : vols) {
			if (v.isWritable()) {
				volume = v;
				break;
			}			
		}
		
		return volume;
	}
	
	public void test() {
		Log.d(TAG, "---test---");
		for (Volume v : mVolumeList) {
			Log.d(TAG, v.getMountPoint());
			if (isMounted(v.getMountPoint())) {
				Log.d(TAG, v.toString());
			}
		}
	}
	
	@Override
	public String getDebugInfo() {
		
		String splitLine = "\n"; 
		String s = splitLine + "--volume list--" + splitLine;
		
		// Returns the cached list and only rebuilds it if it is null, so this reports the last
		// build.
		List<Volume> vl = getVolumeList();
		for (Volume v : vl) {
			s += "*" + v.getMountPoint() + " " + v.isRemovable() + " " + v.isWritable() +
					" (" + VolumeUtils.
					formatSize(VolumeUtils.getAvailExternalStorageSize(v.getMountPoint())) + "/" +
					VolumeUtils.
					formatSize(VolumeUtils.getTotalExternalStorageSize(v.getMountPoint())) + ")" + "\n";
		}
		
		s += "\n--bad mount list--" + "\n";
		List<String> badList = getBadMountPointList();
		for (String v : badList) {
			s += "*" + v +  "\n";
		}
			
		s += "\n--env--" + "\n";
		// Appends the raw variable, which is the text "null" when it is unset.
		s += System.getenv(ENV_SECONDARY_STORAGE);
		
		s += "\n\n--check mount point log--\n";
		s += mMountPointCheckHistory.toString();
		
		File volCfg = new File(FROYO_VOLUME_CONFIG_FILE_PATH);
		if (volCfg.exists()) {
			s += "\n\n--" + FROYO_VOLUME_CONFIG_FILE_PATH + "--\n\n";
			s += VolumeUtils.getFileContent(volCfg);
		}
		
		volCfg = new File(ECLAIR_VOLUME_CONFIG_FILE_PATH);
		if (volCfg.exists()) {
			s += "\n\n--" + ECLAIR_VOLUME_CONFIG_FILE_PATH + "--\n\n";
			s += VolumeUtils.getFileContent(volCfg);
		}
		
		s += "\n\n--" + MOUNT_INFO_FILE_PATH + "--\n\n";
		s += getProcMountInfo();
		
		return s;
	}
	
	/**
	 * Its only test is existence, and it also logs into mMountPointCheckHistory, which must
	 * already exist (getVolumeList creates it).
	 */
	public boolean checkMountPoint(String path) {
		boolean r = true;
		
		File f = new File(path);
		if (!f.exists()) {
			mMountPointCheckHistory.append(path + ": file not exists" + "\n");
			r = false;
		}
		
		return r;
	}
	
	/**
	 * Only the parent directory is canonicalised first, then the whole path; returns the path
	 * unchanged for a path with no parent or when canonicalisation throws.
	 */
	public String getSymLinkRealPath(String mountPoint) {
		String r = mountPoint;
		
		File f = new File(mountPoint);
		
		// Callers pass the result straight on to isMountPointExists() and isMounted(), which call
		// methods on it, so it is never null.
		if (f.getParent() != null) {
			try {
				// E.g. "/sdcard" linked to "/mnt/sdcard": the parent "/" stays "/", and the
				// whole-path canonicalisation follows the link to "/mnt/sdcard".
				File mntFile = new File(f.getParentFile().getCanonicalFile(), f.getName());
				// An IOException is swallowed and r keeps the input path.
				r = mntFile.getCanonicalPath();				
			} catch (IOException e) {
			}			
		}
		return r;
	}
	

	@Override
	public void refresh() {
		// Re-reads /proc/mounts and every source; lists returned before this call are not updated.
		initVolumes();		
	}
	
	/* Mount point patterns of external sdcards in /proc/mounts; for each line the first matching pattern is used. */
	private String[] mExtSDPatterns = new String[] {
																				"/storage/sdcard\\d*",
																				"/storage/extSdCard",
																				"/mnt/sdcard\\d*",
																				"/mnt/ext_card",
																				"/mnt/sdcard_ext",
																				"/mnt/external_sd",
																				"/mnt/sdcard/external_sd",
																				"/mnt/sdcard/sdcard\\d*",
																				"/storage/removable/sdcard\\d*",
																				"/mnt/ext_sdcard",
																				"/Removable/MicroSD",
																				"/Removable/SD"
																				};
	
}

/*
 * Path, file and storage-size helpers for the volume code. Mount-point lookup, path joining and
 * the writable and symlink checks work on path strings and java.io.File; the size methods read
 * block counts through StatFs, and formatSize() turns those byte counts into short text.
 */
package mobi.rennovik.common.volume;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;

public class VolumeUtils {

	public static final String WRITABLE_TESTING_DIR 			= ".testing_volume_writable_dir_useless";
	
	/**
	 * Returns the volume with the longest mount point that prefixes the path, or null. Both sides
	 * get a trailing slash first, so "/mnt/sd" does not claim "/mnt/sdcard2/a"; with "/storage"
	 * and "/storage/ext", the path "/storage/ext/a" picks "/storage/ext".
	 */
	public static Volume getVolumeByPath(List<Volume> volumeList, String path){
		int count = volumeList.size();
		
		Volume result = null;
		
		if(!path.endsWith("/")){
			path += "/";
		}
		for(int i = 0; i < count; i++){
			Volume item = volumeList.get(i);
			String itemMountPoint = item.getMountPoint();
			if(!itemMountPoint.endsWith("/")){
				itemMountPoint += "/";
			}
			if(path.startsWith(itemMountPoint)){
				if(result == null){
					result = item;
				} else{
					if(item.getMountPoint().length()>result.getMountPoint().length()){
						result = item;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Reads the whole file in 1024-byte chunks, decoding each with the platform default charset.
	 * On a missing file or read error it returns whatever was read, possibly "".
	 */
	public static String getFileContent(File f) {
		byte[] buffer = new byte[1024];
		StringBuilder stringBuilder = new StringBuilder();
		FileInputStream fis = null;

		try {
			fis = new FileInputStream(f);

			int read;
			while ((read = fis.read(buffer)) > -1) {
				stringBuilder.append(new String(buffer, 0, read));
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return stringBuilder.toString();
	}

	/**
	 * Joins with exactly one slash: ("/a/", "/b") and ("/a", "b") both give "/a/b". Only one
	 * leading slash is stripped from the relative part.
	 */
	public static String buildFullPath(String volumePath, String dirRelativePath) {
		String result = volumePath;
		if (!result.endsWith("/")) {
			result += "/";
		}
		if (dirRelativePath.startsWith("/")) {
			dirRelativePath = dirRelativePath.substring(1);
		}
		result += dirRelativePath;
		return result;
	}

	public static boolean isGEKitkat() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT;
	}

	public static boolean isGTFroyo() {
		return android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO;
	}
	
	/**
	 * Total bytes of the data partition, block size times block count.
	 */
	public static long getTotalPhoneStorageSize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		@SuppressWarnings("deprecation")
		long blockSize = stat.getBlockSize();
		@SuppressWarnings("deprecation")
		long totalBlocks = stat.getBlockCount();
		return blockSize * totalBlocks;
	}

	public static long getAvailPhoneStorageSize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		@SuppressWarnings("deprecation")
		long blockSize = stat.getBlockSize();
		@SuppressWarnings("deprecation")
		long availableBlocks = stat.getAvailableBlocks();
		return blockSize * availableBlocks;
	}

	/**
	 * Returns 0 when StatFs fails, since both factors stay 0.
	 */
	public static long getTotalExternalStorageSize(String path) {
		long blockSize = 0L;
		long totalBlocks = 0L;

		try {
			StatFs stat = new StatFs(path);
			blockSize = stat.getBlockSize();
			totalBlocks = stat.getBlockCount();
		} catch (Exception e) {
		}

		return blockSize * totalBlocks;
	}

	/**
	 * @return -1 if the size can't be read
	 */
	public static long getAvailExternalStorageSize(String path) {
		long blockSize = 0L;
		long availBlocks = 0L;

		try {
			StatFs stat = new StatFs(path);
			blockSize = stat.getBlockSize();
			availBlocks = stat.getAvailableBlocks();
		} catch (Exception e) {
			return -1L;
		}
		return blockSize * availBlocks;
	}
	
	/**
	 * Uses 1024-based units with one decimal, rounding half down: 1572864 gives "1.5MB" and 1280
	 * gives 1.25, shown as "1.2KB". Any value under 1MB, including a negative one, takes the KB
	 * branch.
	 */
	public static String formatSize(long size) {
		String formatedStr = "";
		long gbSize = 1024 * 1024 * 1024;
		long mbSize = 1024 * 1024;
		long kbSize = 1024;
		if (size >= gbSize) {// GB
			formatedStr = formatDecimal(
					(double) size / (double) gbSize, 1) + "GB";
		} else if (size >= mbSize) {// MB
			formatedStr = formatDecimal(
					(double) size / (double) mbSize, 1) + "MB";
		} else if (size < mbSize) {// KB
			formatedStr = formatDecimal(
					(double) size / (double) kbSize, 1) + "KB";
		}
		return formatedStr;
	}
	
	public static String formatDecimal(double value, int precision) {
		return new BigDecimal(value).setScale(precision,
				BigDecimal.ROUND_HALF_DOWN).toString();
	}
	
	/**
	 * @param dirPath
	 * @return true if writable
	 */
	public static boolean isDirWritable(String dirPath){
		String temp_dir_path = buildFullPath(dirPath, WRITABLE_TESTING_DIR);
		File temp_dir = new File(temp_dir_path);
		boolean result = true;
		
		if(temp_dir.exists()){
			result = temp_dir.delete();
		}
		if(result){
			result = temp_dir.mkdirs();
			if(result){
				result = temp_dir.delete();
			}
		}
		
		return result;
	}
	
	/**
	 * @param dirPath
	 * @return true if it is symbol link
	 */
	public static boolean isSymLink(String dirPath){
		File file = new File(dirPath);  
	    boolean retVal = false;  
	  
	    if(file.getParent() == null){
	        retVal = false;  
	    }
	    else{  
	        try {  
	            File canon;  
	            if (file.getParent() == null) {  
	                canon = file;  
	            } else {  
	                File canonDir = file.getParentFile().getCanonicalFile();  
	                canon = new File(canonDir, file.getName());  
	            }  
	              
	            retVal = !(canon.getCanonicalFile().equals(canon.getAbsoluteFile()));  
	        } catch(IOException e) {  
	            retVal = false;  
	        }  
	    }
	
	    return retVal;  
	}
}

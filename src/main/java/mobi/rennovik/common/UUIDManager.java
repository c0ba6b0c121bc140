/*
 * Supplies one identifier shared across installed apps whose package names start with
 * "mobi.rennovik.". getUUID checks this app's data directory first, then the data directories of
 * those sibling apps, then a hidden directory on external storage. It generates a random value
 * only when all of these fail. Every found or new value is saved through writeUUIDToFile, which
 * writes it into the app data directory and, when external storage is mounted, creates the shared
 * external copy if that copy is absent. All reads go through readUUIDFromFile, so a malformed file
 * counts as missing.
 */
package mobi.rennovik.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

public class UUIDManager {
	
	private final static String RENNOVIK_COMMON_DIR_NAME = ".RENNOVIK";
	private static final String UUID_FILE_NAME = "uuid.txt";
	
	private static UUIDManager mUUIDManager = null;
	
	/**
	 * Creates the single instance on the first call; the class keeps no per-instance state.
	 */
	public static UUIDManager getInstance(){
		if(mUUIDManager == null){
			mUUIDManager = new UUIDManager();
		}
		return mUUIDManager;
	}
	
	//pattern of UUID: 8-4-4-4-12
	public boolean isValidatedUUID(String uuid){
		// Only lowercase hex is accepted, which matches UUID.toString(); an uppercase value such
		// as "123E4567-..." fails, and so does null.
		Pattern checkUUID = Pattern.compile("^[\\da-f]{8}\\-[\\da-f]{4}\\-[\\da-f]{4}\\-[\\da-f]{4}\\-[\\da-f]{12}$");

        return uuid != null && checkUUID.matcher(uuid).matches();
	}
	
	public boolean isSDCardMounted(){
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			return true;
		}
		return false;
	}
	
	/**
	 * Reads only the first line and returns null when the file cannot be opened or read, is empty
	 * (readLine gives null), or holds no valid UUID on that line.
	 */
	public String readUUIDFromFile(File file){
		BufferedReader bufReader = null;
		String uuid = null;
		
		try {
			bufReader = new BufferedReader(new FileReader(file));
			uuid = bufReader.readLine();
			
			if(isValidatedUUID(uuid)){
				return uuid;
			}else{
				return null;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(bufReader != null){
				try {
					bufReader.close();
					bufReader = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return null;
	}
	
	public void writeUUIDToFile(File file, String uuid){
		BufferedWriter bufWriter = null;
		
		try {
			// FileWriter truncates existing content, so the file ends up holding exactly the uuid
			// with no trailing newline.
			bufWriter = new BufferedWriter(new FileWriter(file));
			bufWriter.write(uuid);
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(bufWriter != null){
				try {
					bufWriter.close();
					bufWriter = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// The external copy is written only when none exists, so an existing shared value is never
		// replaced by this app's value.
		if(isSDCardMounted()){
			File uuidFile = new File(Environment.getExternalStorageDirectory().getPath() + "/" + RENNOVIK_COMMON_DIR_NAME + "/" + UUID_FILE_NAME);
			
			File parent = uuidFile.getParentFile();
			if(!parent.exists()){
				parent.mkdirs();
			}
			
			//if UUID file doesn't exist on SDCard, write it to the SDCard
			if(!uuidFile.exists()){
				
				try {
					bufWriter = new BufferedWriter(new FileWriter(uuidFile));
					bufWriter.write(uuid);
				} catch (IOException e) {
					e.printStackTrace();
				}finally{
					if(bufWriter != null){
						try {
							bufWriter.close();
							bufWriter = null;
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		
	}
	
	/* three steps to get UUID 
	 * (1)Try to get UUID from UUID file in application data path
	 * (2)Search installed Rennovik apps and find UUID file then copy it to this app's data path
	 * (3)Try get UUID from UUID file in SDCard, if the uuid file is not exist in SDCard, 
	 * 	  then generate a UUID and write to the app's data storage path and SDCard.
	 */
	public String getUUID(Context context){
		String uuid = null;
		File uuidFile = new File(context.getApplicationInfo().dataDir + "/" + UUID_FILE_NAME);
		
		if(uuidFile.exists()){
			uuid = readUUIDFromFile(uuidFile);
			if(uuid != null){
				return uuid;
			}
		}
		
		// ACTION_MAIN with no category matches launchable activities of many installed apps; only
		// packages with the prefix are probed, and an unreadable file just lets the loop continue.
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
		for(ResolveInfo info : resolveInfos){
			if(info.activityInfo.packageName.startsWith("mobi.rennovik.")){
				uuidFile = new File(info.activityInfo.applicationInfo.dataDir + "/" + UUID_FILE_NAME);
				if(uuidFile.exists()){
					uuid = readUUIDFromFile(uuidFile);					
					if(uuid != null){
						// The value found in a sibling app is copied locally, so the next call
						// returns at the first check.
						writeUUIDToFile(new File(context.getApplicationInfo().dataDir + "/" + UUID_FILE_NAME), uuid);
						return uuid;
					}
				}
			}
		}
		
		// This is reached only when neither the local copy nor any sibling copy gave a valid UUID.
		if(isSDCardMounted()){
			File externalUUIDFile = new File(Environment.getExternalStorageDirectory().getPath() + "/" + RENNOVIK_COMMON_DIR_NAME + "/" + UUID_FILE_NAME);
			if(externalUUIDFile.exists()){
				uuid = readUUIDFromFile(externalUUIDFile);
				if(uuid != null){
					writeUUIDToFile(new File(context.getApplicationInfo().dataDir + "/" + UUID_FILE_NAME), uuid);
					return uuid;
				}
			}
		}
		
		// Writing the new value also creates the external copy if it is missing, so sibling apps
		// calling later can find the same identifier.
		uuid = UUID.randomUUID().toString();
		writeUUIDToFile(new File(context.getApplicationInfo().dataDir + "/" + UUID_FILE_NAME), uuid);
		
		return uuid;
	}
	
}

/*
 * Holds what is known about one installed app (identity, hash, scan verdict, risk score,
 * permissions and display data) as a mutable record, and orders such records. The package name is
 * the only identity used by equals and hashCode, so two records for the same package collapse in a
 * hash set even if their hashes differ. The natural order sorts by descending score. The two
 * nested comparators first put records whose verdict name marks a virus ahead, then high-risk
 * records, and only then compare by name or size. Two JSON forms are built: one for saving a scan
 * result and one for a query payload.
 */
package com.lorlebex.antivirus.utils;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A place where to keep information of an app, such as package name,
 * whether an app is a virus, etc.
 *
 */
public class AppInfo implements Comparable<AppInfo>{
    private String displayName;
    private String packageName;
    private String apkPath;
    /**
     * Digest string matched against server results; the public constructor starts it as an empty
     * string rather than null.
     */
    private String md5;
    /**
     * Verdict name whose prefix decides hasVirus and hasAdwareTool; null means neither.
     */
    private String virusName;
    private long sizeInBytes;
    /**
     * When true, isHighRisk reports false whatever the score, while isTrulyHighRisk ignores this
     * flag.
     */
    private boolean isTrusted;
    private boolean isVulnerable;
    private boolean isHeartbleedSafe;
    private String sslVersion;
    private boolean isSelected;
    private boolean isLocalScanned;
    private String[] permissions;
    private String reportUrl;
    /**
     * Risk score; 8 or more counts as high risk, and the natural order sorts on it.
     * Scanner.parseQueryResult stores -1 here when a result carries a null score.
     */
    private int score;
    private String[] summary;
    private Drawable icon;
    private String version;
    private long lastUpdate;
    private boolean isSystemApp;
    public boolean isTrusted() {
        return isTrusted;
    }

    public void setTrusted(boolean isTrusted) {
        this.isTrusted = isTrusted;
    }
    
    
    public boolean isHeartbleedSafe() {
		return isHeartbleedSafe;
	}
	public void setHeartbleedSafe(boolean isHeartbleedSafe) {
		this.isHeartbleedSafe = isHeartbleedSafe;
	}

	public boolean isVulnerable() {
		return isVulnerable;
	}

	public void setVulnerable(boolean isVulnerable) {
		this.isVulnerable = isVulnerable;
	}

	public String getSslVersion() {
		return sslVersion;
	}

	public void setSslVersion(String sslVersion) {
		this.sslVersion = sslVersion;
	}

	public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }
    
    public boolean isSystemApp() {
		return isSystemApp;
	}

	public void setSystemApp(boolean isSystemApp) {
		this.isSystemApp = isSystemApp;
	}


	public boolean isLocalScanned() {
        return isLocalScanned;
    }

    public void setLocalScanned(boolean isLocalScanned) {
        this.isLocalScanned = isLocalScanned;
    }
    
    /**
     * Returns the stored array itself, so a caller's writes into it change this record.
     */
    public String[] getPermissions() {
		return permissions;
	}

	/**
	 * Copies element by element into a fresh array, so later changes to the caller's array do not
	 * reach this record; null stays null and an empty array stays empty.
	 */
	public void setPermissions(String[] permissions) {
		List<String> result = new ArrayList<String>();
		if (null != permissions) {
			for(String item: permissions) {
				result.add(item);
			}
			this.permissions = result.toArray(new String[result.size()]);
		} else {
			this.permissions = null;
		}
	}

	public String getReportUrl() {
		return reportUrl;
	}

	public void setReportUrl(String reportUrl) {
		this.reportUrl = reportUrl;
	}

	public long getSizeInBytes() {
        return sizeInBytes;
    }

    public void setSizeInBytes(long sizeInBytes) {
        this.sizeInBytes = sizeInBytes;
    }
    
    public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

    /**
     * Delegates with an empty digest, so getMd5 is non-null until setMd5 is given null.
     */
    public AppInfo(String displayName, String packageName) {
        this(displayName, packageName, "");
    }

    private AppInfo(String displayName, String packageName, String md5) {
        super();
        this.displayName = displayName;
        this.packageName = packageName;
        this.md5 = md5;
        this.isSelected = false;
        this.isLocalScanned = false;
    }

    public String getApkPath() {
        return apkPath;
    }

    public void setApkPath(String apkPath) {
        this.apkPath = apkPath;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }
    
    public String[] getSummary() {
		return summary;
	}

	/**
	 * Unlike setPermissions, keeps the caller's array without copying.
	 */
	public void setSummary(String[] summary) {
		this.summary = summary;
	}

    /**
     * Case-sensitive prefix test: "Trojan.A" and "Worm" count, "trojan.A" does not, and a null
     * name never does.
     */
    public boolean hasVirus() {
        return virusName != null &&
                (virusName.startsWith("Trojan") || virusName.startsWith("Virus") || virusName.startsWith("Worm"));
    }
    
    /**
     * Same prefix rule for a second family; no name can satisfy both methods, because none of
     * these prefixes shares a start with the virus prefixes.
     */
    public boolean hasAdwareTool() {
        return virusName != null &&
                (virusName.startsWith("AdWare") || virusName.startsWith("Tool") || 
                		virusName.startsWith("G-Ware") || virusName.startsWith("RiskWare"));
    }

    /**
     * Score 8 with isTrusted false gives true; score 9 with isTrusted true gives false.
     */
    public boolean isHighRisk() {
        return score >= 8 && !isTrusted;
    }
    
    /**
     * Same threshold without the trusted flag, so a trusted score-9 app is true here but false in
     * isHighRisk.
     */
    public boolean isTrulyHighRisk() {
        return score >= 8;
    }


    public String getVirusName() {
        return virusName;
    }

    public void setVirusName(String virusName) {
        this.virusName = virusName;
    }

    @Override
    public String toString() {
        return "AppInfo [pn=" + packageName + ", virus=" + virusName + ", trusted=" + isTrusted + ", md5=" + md5
                + ", score=" + score + "]";
    }

    /**
     * Saved-result form with package name, digest and verdict. JSONObject.put drops a key whose
     * value is null, so a record with no verdict is saved without "result". A JSONException is
     * only printed, and the object is returned with whatever keys were already put.
     */
    public JSONObject toSaveJSON(){
    	  JSONObject jsonObject = new JSONObject();
    	  try{
    		  jsonObject.put("packageName", getPackageName());
    		  jsonObject.put("MD5", getMd5());
    		  jsonObject.put("result", getVirusName());
    	  }catch (JSONException e) {
			e.printStackTrace();
    	  }  
    	return jsonObject;	  
    	  
    }
 
    /**
     * Query form: package name, digest and size in bytes, with no verdict.
     */
    public JSONObject toJSON() {
    	  JSONObject jsonObject = new JSONObject();
    	  try{
    		  jsonObject.put("packageName", getPackageName());
    		  jsonObject.put("MD5", getMd5());
    		  jsonObject.put("size", getSizeInBytes());
    	  }catch (JSONException e) {
			e.printStackTrace();
    	  }  
    	  
        return jsonObject;
        
    }
    
    /**
     * Returns other.score minus this score, so higher scores sort first. With this at 9 and other
     * at 3, the result is 3 - 9 = -6. Different packages with equal scores compare as 0.
     */
    @Override
    public int compareTo(AppInfo other) {
    	if (this == other)
    		return 0;
        return other.score-score;
    }
    
    /**
     * packageName must be non-null here and in hashCode, which rests on the same field so equal
     * records share a hash.
     */
    @Override
	public boolean equals(Object o) {
		if (this ==o) {
			return true;
		} 
		
		if(! (o instanceof AppInfo)){
			return false;
		}
		
		AppInfo otherObj = (AppInfo)o;
		return this.packageName.equals(otherObj.packageName);
	}
    
    @Override
	public int hashCode() {
		return this.packageName.hashCode();
	}

	public long getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(long lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	/**
	 * Three tiers: records with a virus verdict come first, then high-risk records, then the rest,
	 * and each tier is sorted by display name ascending. For example, a virus-flagged "Zed"
	 * precedes a clean high-risk "Abc", which precedes a clean "Aaa".
	 */
	public static class AlphabetComparator implements Comparator<AppInfo>{

        @Override
        public int compare(AppInfo p1, AppInfo p2) {
            int result = 1;

            if (p2.hasVirus() && !p1.hasVirus()) {
                result = 1;
            } else if (!p2.hasVirus() && p1.hasVirus()) {
                result = -1;
            } else if (p2.hasVirus() && p1.hasVirus()) {
                result = p1.getDisplayName().compareTo(p2.getDisplayName());
            } else if (p2.isHighRisk() && !p1.isHighRisk()) {
                result = 1;
            } else if (!p2.isHighRisk() && p1.isHighRisk()) {
                result = -1;
            } else {
                result = p1.getDisplayName().compareTo(p2.getDisplayName());
            }

            return result;
        }
    };
    

    /**
     * Same three tiers as AlphabetComparator. Within a tier larger sizes come first because p2's
     * size is compared against p1's: sizes 500 for p1 and 200 for p2 give a negative result,
     * putting the 500-byte record ahead.
     */
    public static class SizeComparator implements Comparator<AppInfo>{

        @Override
        public int compare(AppInfo p1, AppInfo p2) {
            int result = 1;

            if (p2.hasVirus() && !p1.hasVirus()) {
                result = 1;
            } else if (!p2.hasVirus() && p1.hasVirus()) {
                result = -1;
            } else if (p2.hasVirus() && p1.hasVirus()) {
                result = Long.valueOf(p2.getSizeInBytes()).compareTo(p1.getSizeInBytes());
            } else if (p2.isHighRisk() && !p1.isHighRisk()) {
                result = 1;
            } else if (!p2.isHighRisk() && p1.isHighRisk()) {
                result = -1;
            } else {
                result = Long.valueOf(p2.getSizeInBytes()).compareTo(p1.getSizeInBytes());
            }
            
            return result;
        }
    };
}

/*
 * Produces VolumeManagerImpl objects: newInstance builds a new one per call, and getInstance
 * creates one on first use and caches it statically.
 */
package mobi.rennovik.common.volume;

import android.content.Context;

public class VolumeManagerFactory {
	
	static VolumeManager sVolumeManager = null;
	
	public static VolumeManager newInstance(Context context) {
		return new VolumeManagerImpl();
	}
	
	/**
	 * The context is passed on but newInstance never reads it.
	 */
	public static VolumeManager getInstance(Context context) {
		if (sVolumeManager == null) {
			sVolumeManager = newInstance(context);
		}
		
		return sVolumeManager;
	}
}

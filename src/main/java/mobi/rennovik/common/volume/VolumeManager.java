/*
 * Contract for listing volumes, picking a best one, refreshing, checking paths and reporting debug
 * text.
 */
package mobi.rennovik.common.volume;

import java.util.List;

public interface VolumeManager {
	public List<Volume> getVolumeList();
	public Volume getBestVolume();
	
	public void refresh();
	
	public boolean isPathInBadMountPoint(String path);
	
	public String getDebugInfo();
}

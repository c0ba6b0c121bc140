/*
 * Robolectric shadow that adds each package name passed to killBackgroundProcesses to a list
 * instead of killing anything. The list is static and is never cleared here, so a test must clear
 * it right before the call it checks.
 */
package mobi.rennovik.gamebooster;

import android.app.ActivityManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.ArrayList;
import java.util.List;

/** Records every package whose background processes the app asks to kill. */
@Implements(ActivityManager.class)
public class KillRecorder extends ShadowActivityManager {
	static final List<String> killed = new ArrayList<String>();

	@Implementation
	@Override
	protected void killBackgroundProcesses(String packageName) {
		killed.add(packageName);
	}
}

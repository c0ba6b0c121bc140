/*
 * Callbacks for update-check outcomes and for fetched package, data and recommendation results;
 * CheckUpdateTask calls the first two on the main thread.
 */
package mobi.rennovik.common;

import java.util.List;

import org.json.JSONObject;

public interface CheckerEventListener {
	void noUpdateNotification();
	
	void hasUpdate(JSONObject js);
	
	void onPkgUpdateNotifcation(List<String> pkgs);
	void onFetchedData(JSONObject data);
	void onFetchedRecommendApp(RecommendApp rApp);
	void onSavedRecommendAppData(List<RecommendApp> rApps);
}

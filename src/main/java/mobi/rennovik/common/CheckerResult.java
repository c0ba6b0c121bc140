/*
 * Pairs whether an update is needed with the JSON describing it, as read by CheckUpdateTask.
 */
package mobi.rennovik.common;

import org.json.JSONObject;

public class CheckerResult {
	public boolean needUpdate;
	public JSONObject js;
	
	public CheckerResult(boolean needUpdate, JSONObject js){
		this.needUpdate = needUpdate;
		this.js = js;
	}
}

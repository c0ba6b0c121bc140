/*
 * Counts repeated analytics events locally and later reports each distinct category, action and
 * label triple once, with its count as the event value. sendEvent never clears the counts, so
 * calling it twice reports the same totals again.
 */
package mobi.rennovik.common;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TrackCache {
	
	private HashMap<TrackEvent, Integer> mTrackCache;
	
	public TrackCache() {
		mTrackCache = new HashMap<TrackEvent, Integer>();
	}
	
	public void trackEvent(String category, String action, String label){
		TrackEvent event = new TrackEvent(category,action,label);
		Integer value = mTrackCache.get(event);
		// The first sighting stores 1 and each repeat adds one, so three identical calls leave 3.
		value = (value == null)? 1 : value + 1;
		mTrackCache.put(event, value);
	}
	
	public void sendEvent(GoogleAnalyticsTracker gaTracker) {
		Iterator<Map.Entry<TrackEvent, Integer>> iter = mTrackCache.entrySet().iterator();
		while(iter.hasNext()) { 
		    Map.Entry<TrackEvent, Integer> entry = iter.next();
		    TrackEvent event = entry.getKey();
		    Integer value = entry.getValue();
			gaTracker.trackEvent(event.category,event.action,event.label,value);
		}
	}

	/**
	 * Serves as the map key. hashCode joins the three strings, so "ab"+"c" and "a"+"bc" share a
	 * hash bucket, but equals still tells them apart field by field.
	 */
	public class TrackEvent{
		public String category;
		public String action;
		public String label;

		public TrackEvent(String category, String action, String label) {
			super();
			this.category = category;
			this.action = action;
			this.label = label;
		}

		@Override
		public boolean equals(Object o) {
			TrackEvent event = (TrackEvent) o;
			return event.category.equals(category) && event.action.equals(action) && event.label.equals(label);
		}

		@Override
		public int hashCode() {
			return (category + action + label).hashCode();
		}

		@Override
		public String toString() {
			return "category: " + category + ", action: " + action + ", label: " + label; 
		}
	}
}

// Stand-in for Flurry Analytics' SDK (served only as an AAR, and it reports to Flurry's servers, which can't be had):
// just the logEvent that com.zentenia.core.Utils calls; it writes the event to the log.
package com.flurry.android;

import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

	public static void logEvent(String eventId, Map<String, String> parameters){
		Log.i("FlurryAgent", eventId + " " + parameters);
	}
}

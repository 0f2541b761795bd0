package com.zentenia.core;

import com.flurry.android.FlurryAgent;

import java.util.Collections;

public class Utils {

	/**
	 * Logs the event to Flurry Analytics with the value as its one parameter
	 */
	public static void reportFlurryEvent(String event, String value){
		FlurryAgent.logEvent(event, Collections.singletonMap("value", value));
	}
}

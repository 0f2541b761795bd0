/*
 * Public entry points that forward to the service's package-level start and stop.
 */
package com.belvaren.vendors.updateversion;

import android.content.Context;

public class Updater {	
		
	public static void actionStart(final Context ctx){
		UpdateVersionService.actionStart(ctx);
	}
	
	public static void actionStop(){
		UpdateVersionService.actionStop();
	}
	
}

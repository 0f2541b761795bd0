/*
 * Runs purchase requests in the background as an Android service. onCreate reads the SIM state
 * once into an MCC/MNC query suffix, and request hands each command to a new worker thread.
 * Workers share one mutex, so requests run one at a time in no guaranteed order. Each worker
 * either fetches a server URL, parsing 200 responses with DataParser, or sends an SMS. Results
 * reach the caller only through IPurchaseListener.callback, on the worker thread or, for SMS, on
 * the thread that delivers the sent broadcast.
 */
package app.ifree.purchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * A service which is responsible for:
 * 
 *  <ul>
 *  <li> Checking the availability of real sim card
 *  <li> Sending the information about users phone/SMS via internet
 *  <li> Getting and sending SMS
 *  </ul>
 */
public class DataService extends Service implements IPurchasing {

	// ---------------------------------------------------------------------------------------------
	private ThreadGroup threads = new ThreadGroup("DataService threads " + this);
	/**
	 * Serializes workers; held for a whole HTTP exchange, but for SMS only until sendTextMessage
	 * returns, not until the sent result arrives.
	 */
	private final Object mutex = new Object();
	
	private boolean no_simcard;
	/**
	 * Suffix appended to purchase-check and SMS-info URLs, e.g. "&mcc=123&mnc=45", or
	 * "&mcc=na&mnc=na" when no usable SIM was found.
	 */
	private String MCC_MNC;
	/**
	 * Set in onCreate and cleared in onDestroy or actionStop; the static entry points act only
	 * through it.
	 */
	private static DataService instance;
	/**
	 * Static, so it outlives any one service instance; it changes only getSimStatus, not the
	 * MCC/MNC sent to the server.
	 */
	private static boolean force_wifi;

	/**
	 * A value indicating no internet connection
	 */
	public final static int NO_CONNECTION = 0;

	/**
	 * A value used for unavailable MCC/MNC ("na")
	 */
	public final static String UNAVAILABLE = "na";

	// ---------------------------------------------------------------------------------------------
	/**
	 * Starts the service without binding
	 * 
	 * @param ctx Context
	 */
	public static void actionStart(Context ctx){
		Intent i = new Intent(ctx, DataService.class);
		ctx.startService(i);
	}

	// ---------------------------------------------------------------------------------------------
	/**
	 * Stops data service
	 */
	public static void actionStop(){
		// Cleared at once so that request calls made before onDestroy runs are dropped.
		if (instance != null){
			instance.stopSelf();
			instance = null;
		}
	}

	// ---------------------------------------------------------------------------------------------
	/**
	 * Sends request to DataService.
	 * 
	 * @param type one of C_* constants
	 * @param data depending on Request_type argument
	 * @param listener a consumer to receive callbacks
	 */
	public static void request(int type, Object data, IPurchaseListener listener){
		// Without a created service the request is dropped and the listener never gets a callback.
		if (instance != null){
			instance.requestInner(type, data, listener);
		}
	}
	
	/**
	 * Forces the SIM status to be reported as unavailable.
	 * 
	 * @param value whether the SIM should be treated as unavailable.
	 */
	public static void setWiFiPurchase(boolean value) {
		force_wifi = value;
	}
	
	public static int getSimStatus() {
		// No service gives SIM_NO_INFORMATION; otherwise a missing SIM or the forced flag gives
		// SIM_UNAVAILABLE.
		return instance == null ? SIM_NO_INFORMATION : (instance.no_simcard || force_wifi) ? SIM_UNAVAILABLE : SIM_AVAILABLE;
		
	}

	// ---------------------------------------------------------------------------------------------
	@Override
	public IBinder onBind(Intent intent){
		return null;
	}

	// ---------------------------------------------------------------------------------------------
	@Override
	public void onCreate(){
		super.onCreate();

		StringBuilder sb = new StringBuilder();
		sb.append(URL_P_MCC);
		try{
			
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// Any state other than ready, such as absent or locked, counts as no SIM.
			no_simcard = tm.getSimState() != TelephonyManager.SIM_STATE_READY;
			if (no_simcard){
				sb.append(UNAVAILABLE);
				sb.append(URL_P_MNC);
				sb.append(UNAVAILABLE);
			}else{
				String simOperator = tm.getSimOperator();
				// The operator code is split into three MCC digits and the rest as MNC, so fewer
				// than four characters cannot hold both; "12345" becomes &mcc=123&mnc=45.
				if (simOperator == null || simOperator.length() < 4){
					no_simcard = true;
					sb.append(UNAVAILABLE);
					sb.append(URL_P_MNC);
					sb.append(UNAVAILABLE);
				}else{
					sb.append(simOperator.substring(0, 3));
					sb.append(URL_P_MNC);
					sb.append(simOperator.substring(3));					
				}
			}

		}catch(Exception e){
			// Any telephony failure is treated like a missing SIM and gives the same "na" suffix.
			no_simcard = true;
			sb.append(UNAVAILABLE);
			sb.append(URL_P_MNC);
			sb.append(UNAVAILABLE);
		}
		MCC_MNC = sb.toString();

		HackedLog.d(LOG_TAG, "Data service was created");
		HackedLog.d(LOG_TAG, "sim card : " + !no_simcard);
		HackedLog.d(LOG_TAG, "MCC,MNC : " + MCC_MNC);

		// Set only after MCC_MNC is built, so requests routed through it carry the SIM suffix.
		instance = this;

	}

	// ---------------------------------------------------------------------------------------------
	@Override
	public void onStart(Intent intent, int startId){
		super.onStart(intent, startId);

		HackedLog.d(LOG_TAG, "Data service was started");
	}

	// ---------------------------------------------------------------------------------------------
	@Override
	public void onDestroy(){
		instance = null;
		
		// Marks every live worker; a worker still waiting for mutex sees the flag once it holds
		// the lock and skips its request.
		threads.interrupt();
		threads = null;
		

		HackedLog.d(LOG_TAG, "Data service was stopped");
		super.onDestroy();
	}

	// ---------------------------------------------------------------------------------------------
	private void requestInner(final int type, final Object data, final IPurchaseListener listener){
		
		// The name combines the listener and the constant name, e.g. ending in "_C_SEND_SMS", so
		// requests can be told apart in logs.
		Thread t = new Thread(threads, listener + "_" + getType(type)){
			public void run(){
				HackedLog.d(LOG_TAG, "--> " + getType(type) + " (" + this + ")");
				
				synchronized (mutex) {
					
					if(this.isInterrupted()){
						HackedLog.d(LOG_TAG, "Thread interrupted : " + this);
					}else{
					
						String url = "";
						// For URL requests data is the base URL; for C_SEND_SMS it is a
						// ContentValues and url stays empty.
						if (data instanceof String) {
							url = (String)data;
						}
						// A type matching no case does nothing, and the listener gets no callback.
						switch (type){
							case C_GET_SMS_INFO:
							case C_CHECK_PURCHASE:
								// Only these two types get the MCC/MNC suffix; country and wifi
								// requests use the URL exactly as passed.
								url += MCC_MNC;
								// falls through
							case C_GET_COUNTRY:
							case C_GET_WIFI_SMS_INFO:
								processUrl(type, url, listener);
								break;
							case C_SEND_SMS:
								sendSms(data, listener);
								break;						
						}
						
					}
				}
			}
		};
		t.start();
	}

	// ---------------------------------------------------------------------------------------------
	private void processUrl(int type, String _url, IPurchaseListener listener){

		InputStream is = null;
		// Stays 0 when no response code was read, e.g. after a malformed URL, a connect failure or
		// a failed cast of a non-HTTP connection; 0 later maps to MC_NETWORK_UNAVAILABLE.
		int code = NO_CONNECTION;
		boolean success = false;
		ContentValues data_out = null;

		try{
			HackedLog.d(LOG_TAG, "Open url:" + _url);
			URL url = new URL(_url);
			URLConnection conn;
			conn = url.openConnection();
			
			conn.setReadTimeout(20000);
			conn.connect();
			code = ((HttpURLConnection)conn).getResponseCode();
				
			switch (type){
				case C_CHECK_PURCHASE://check purchase condition
					// Purchase checks read no body: 200 means paid and 404 means not paid, and
					// both count as a completed exchange.
					if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_NOT_FOUND){
						success = true;
					}
					break;
				default: 
					if (code == HttpURLConnection.HTTP_OK){
						is = conn.getInputStream();
						if (is != null){
							DataParser parser = new DataParser();
							data_out = parser.readInfo(is);
						}
						// Set on HTTP 200 even when parsing fails; a null data_out then becomes
						// MC_DATA_UNAVAILABLE below.
						success = true;
					}
					break;
			}

		}catch(Exception e){
			HackedLog.e(LOG_TAG, "DataService > " + getType(type) + "  #1", e);
		}finally{
			if (is != null)
				try{
					is.close();
				}catch(Exception e){
					HackedLog.e(LOG_TAG, "DataService > " + getType(type) + "  #2", e);
				}
			// Callbacks are made from finally, so every URL request ends with one callback even
			// after an exception.
			if (success){
				if (type == C_CHECK_PURCHASE){
					switch (code){
						case HttpURLConnection.HTTP_OK:
							HackedLog.d(LOG_TAG, "<-- MC_STATUS_OK");
							listener.callback(MC_STATUS_OK, null);
							break;
						case HttpURLConnection.HTTP_NOT_FOUND:
							HackedLog.d(LOG_TAG, "<-- MC_STATUS_NOT_OK");
							listener.callback(MC_STATUS_NOT_OK, "" + code);
							break;
					}
				}else{
					if (data_out == null){
						HackedLog.d(LOG_TAG, "<-- MC_DATA_UNAVAILABLE #1");
						listener.callback(MC_DATA_UNAVAILABLE, null);
					}else if (data_out.get(TAG_ERROR) != null){
						HackedLog.d(LOG_TAG, "<-- MC_SERVER_ERROR_MESSAGE");
						listener.callback(MC_SERVER_ERROR_MESSAGE, data_out);
					}else{
						//if data items (phone, country, no_sim) are not present returns MC_DATA_UNAVAILABLE 
						switch (type){
							case C_GET_COUNTRY:
								if (data_out.get(TAG_COUNTRY) != null){
									HackedLog.d(LOG_TAG, "<-- MC_COUNTRY_DATA_READY");
									listener.callback(MC_COUNTRY_DATA_READY, data_out);
								}else{
									HackedLog.d(LOG_TAG, "<-- MC_DATA_UNAVAILABLE #2");
									listener.callback(MC_DATA_UNAVAILABLE, null);
								}									
							break;
							case C_GET_WIFI_SMS_INFO:
								if (data_out.get(TAG_NO_SIM) != null){
									HackedLog.d(LOG_TAG, "<-- MC_WIFI_DATA_READY");
									listener.callback(MC_WIFI_DATA_READY, data_out);
								}else{
									HackedLog.d(LOG_TAG, "<-- MC_DATA_UNAVAILABLE #3");
									listener.callback(MC_DATA_UNAVAILABLE, null);
								}
								break;
							case C_GET_SMS_INFO:
								if (data_out == null || data_out.get(TAG_PHONE) == null){
									HackedLog.d(LOG_TAG, "<-- MC_DATA_UNAVAILABLE #4");
									listener.callback(MC_DATA_UNAVAILABLE, null);
								}else{
									HackedLog.d(LOG_TAG, "<-- MC_DATA_READY");
									listener.callback(MC_DATA_READY, data_out);
								}									
								break;	
						}//end switch
					}
				}
			}else{
				// MC_DATA_NOT_FOUND arises only for non-check requests, since a check treats 404
				// as success; a 500, for example, gives MC_NETWORK_ERROR with "500".
				switch (code){
					case NO_CONNECTION:
						HackedLog.d(LOG_TAG, "<-- MC_NETWORK_UNAVAILABLE");
						listener.callback(MC_NETWORK_UNAVAILABLE, "Net unavailable");
					break;
					case HttpURLConnection.HTTP_NOT_FOUND:
						HackedLog.d(LOG_TAG, "<-- MC_DATA_NOT_FOUND");
						listener.callback(MC_DATA_NOT_FOUND, "Not found");						
					break;
					default:
						HackedLog.d(LOG_TAG, "<-- MC_NETWORK_ERROR");
						listener.callback(MC_NETWORK_ERROR, "" + code);
					break;
				}
			}
		}
	}

	// ---------------------------------------------------------------------------------------------
	private void sendSms(Object data, final IPurchaseListener listener){
		try{
			// data must be a ContentValues holding phone, body and id; a wrong type or any other
			// failure is only logged, and the listener gets no callback.
			ContentValues cv = (ContentValues)data;
			String phone = cv.getAsString(TAG_PHONE);
			String message = cv.getAsString(TAG_BODY);
			// Adding the current time makes the action unique per send, so the receiver matches
			// only its own broadcast; a missing id becomes the text "null" followed by the time.
			String intent_id = cv.getAsString(TAG_ID) + System.currentTimeMillis();

			PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent(intent_id), 0);

			// ---sent sms---
			registerReceiver(new BroadcastReceiver(){
				@Override
				public void onReceive(Context context, Intent intent){					
					// Unregisters on the first broadcast, so each receiver handles exactly one
					// result.
					unregisterReceiver(this);					
					// Only RESULT_OK counts as sent; any other result code maps to
					// MC_CANT_SEND_SMS.
					switch (getResultCode()){
						case Activity.RESULT_OK:
							HackedLog.d(LOG_TAG, "<-- MC_SMS_WAS_SENT");
							listener.callback(MC_SMS_WAS_SENT, null);
							break;
						default:
							HackedLog.d(LOG_TAG, "<-- MC_CANT_SEND_SMS");
							listener.callback(MC_CANT_SEND_SMS, null);
							break;
					}
				}
			}, new IntentFilter(intent_id));
			
			SmsManager sms = SmsManager.getDefault();
			// Returns before the result is known; the outcome arrives later through sentPI to the
			// receiver above, after the mutex has been released.
			sms.sendTextMessage(phone, null, message, sentPI, null);

		}catch(Exception e){
			HackedLog.e(LOG_TAG, "DataService.sendSms", e);
		}
	}

	// ---------------------------------------------------------------------------------------------
	private static String getType(int type){
		// Looks up a name for logging; String constants throw on getInt and are skipped. A value
		// shared by several constants, such as 1, returns whichever comes first in getFields
		// order, while 1003 gives C_SEND_SMS.
		Field[] fields = IPurchasing.class.getFields();
		for (Field f : fields){
			try{
				if (f.getInt(null) == type){
					return f.getName();
				}
			}catch(Exception e){
			}
		}
		// Values that match no constant fall back to their decimal text.
		return type + "";
	}
	// ---------------------------------------------------------------------------------------------
	
}

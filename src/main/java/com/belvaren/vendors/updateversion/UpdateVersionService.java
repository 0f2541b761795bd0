/*
 * Runs a started Android service that checks a remote version descriptor and can then download a
 * newer APK. actionStart stores the caller's context statically and starts the service. onCreate
 * records the instance and builds an UpdateVersion from that stored context, so actionStart must
 * run first. A request with code 200 fetches and parses the descriptor on a background thread,
 * stores the update URL and version in fields, and notifies the listener when the remote version
 * number exceeds the installed versionCode. A later request with code 202 downloads from that
 * stored URL into the external download directory and asks the listener to install; paths that
 * find no newer version, and every download attempt, end with stopSelf.
 */
package com.belvaren.vendors.updateversion;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import app.ifree.purchase.DataParser;
import app.ifree.purchase.HackedLog;

public class UpdateVersionService extends Service{

	private final static String TAG ="%% UpdateVersion %%";
	/**
	 * Keys handed to DataParser for the descriptor; checkVersion later reads each one by the same
	 * name from the resulting ContentValues.
	 */
	private final static String[] DESCRIPTOR_TAGS = new String[] {"url", "version", "fast_update", "res_downloading_", "res_downloading_desc_",
		"res_new_version_available_", "res_new_version_downloaded_successful_", "res_yes_", "res_no_", "res_install_"};
	
	/**
	 * Set in onCreate and cleared by actionStop; the static request and actionStop reach the
	 * running service only through it.
	 */
	private static UpdateVersionService instance;
	
	/**
	 * Static so onCreate can build UpdateVersion from the context given to actionStart before the
	 * service object existed.
	 */
	private static Context context = null;
	/**
	 * Filled by checkVersion and read by download on another thread, so a 202 request only has a
	 * URL after a successful 200 check.
	 */
	private String update_url = null;
	private String update_version = null;
	
	protected static interface IUpdaterListener{
		public void onNewVersionAvailable(String url,String version);
		public void installationRequest();
	}
	
	private int progress = 0;
	
	private UpdateVersion updateVersion = null;
	/**
	 * Set in onDestroy; request returns false once it is true, even while instance still points at
	 * this service.
	 */
	private boolean destroyed = false;
	
	protected static void actionStart(Context ctx){
		context = ctx;
		Intent i = new Intent(ctx, UpdateVersionService.class);
		context.startService(i);
	}
	
	/**
	 * Does nothing if the service never started or was already stopped; otherwise unbinds
	 * UpdateVersion before stopping and clearing instance.
	 */
	protected static void actionStop(){
		if(instance!=null){
			instance.closeUpdateVersion();
			instance.stopSelf();
			instance=null;
		}
	}
	
	private void closeUpdateVersion(){
		if(updateVersion!=null){
			updateVersion.unbindContext();
			updateVersion=null;
		}
	}
	
	/**
	 * False means no live service and nothing ran; true only means a worker thread was started,
	 * not that the check or download succeeded.
	 */
	protected static boolean request(final int type,final Object data,final IUpdaterListener listener){
		if(instance!=null && !instance.destroyed){
			instance.requestInner(type, data, listener);				
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Every request gets its own new thread; codes other than 200 and 202 start a thread that does
	 * nothing.
	 */
	private void requestInner(final int type,final Object data,final IUpdaterListener listener){		
		Thread request = new Thread(){			
			
			public void run(){
				switch (type) {
					// check the version descriptor
					case 200:					
						checkVersion(data,listener);				
						break;
					// download the new package
					case 202:
						download(data,listener);
						break;
					default:
						break;
				}
			}			
		};
		
		request.start();
	}
	
	/**
	 * data must be the descriptor URL as a String; a failed cast, a non-HTTP connection or a
	 * non-200 status leaves completed false and stops the service.
	 */
	private void checkVersion(Object data,IUpdaterListener listener) {
		InputStream is = null;
		int httpResponseCode = 0;
		boolean completed = false;
		ContentValues data_out = null;
		try {
			String _url = (String) data;
			HackedLog.d(TAG, "Open url:"+_url );
			URL url = new URL(_url);
			// Настройка подключения
		    URLConnection connection = url.openConnection();
			connection.setReadTimeout(20000);
			connection.connect();
			// Подключение
			httpResponseCode= ((HttpURLConnection) connection).getResponseCode();
			if(HttpURLConnection.HTTP_OK==httpResponseCode){
				is = connection.getInputStream();
				
				if(is != null){
					// Парсинг данных в необходимом формате
					DataParser parser = new DataParser();
					data_out = parser.readInfo(is, DESCRIPTOR_TAGS);					
				}
				// Set even when the stream or parsed data is null; the data_out check below routes
				// that case to stopSelf.
				completed = true;
			}
		}catch (Exception e) {
			HackedLog.e(TAG,"UpdateVersionService > Binder.getSmsInfo #1" ,e);
		}finally{
			try {
				if (is != null)
					is.close();
			} catch (Exception e) {
				HackedLog.e(TAG,"UpdateVersionService > Binder.getSmsInfo #2" ,e);
			}			
		}
		if(completed){				
			
			if(httpResponseCode==HttpURLConnection.HTTP_OK && data_out!=null){
				HackedLog.d(TAG, "<-- MC_STATUS_OK");
				update_url = data_out.getAsString("url");
				update_version = data_out.getAsString("version");
				
					// The setters share one try, so the first failing key skips the remaining
					// resource strings without aborting the version check.
					try {
						updateVersion.setFastUpdateFlag(data_out.getAsBoolean("fast_update"));
						updateVersion.setResDownloading(data_out.getAsString("res_downloading_"));
						updateVersion.setResDownloading_desc(data_out.getAsString("res_downloading_desc_"));
						updateVersion.setResNew_version_available(data_out.getAsString("res_new_version_available_"));
						updateVersion.setResNew_version_downloaded_successful(data_out.getAsString("res_new_version_downloaded_successful_"));
						updateVersion.setResYes(data_out.getAsString("res_yes_"));
						updateVersion.setResNo(data_out.getAsString("res_no_"));
						updateVersion.setResInstall(data_out.getAsString("res_install_"));
					} catch (Exception e) {
					}					
				
				if(update_url!=null){
					try {						
						HackedLog.d(TAG, ">>> current version : "+getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
						HackedLog.d(TAG, ">>> available version : "+ update_version);		
						// For example, remote 12 against installed 11 notifies the listener and
						// keeps the service running for a download, while 11 or lower stops it. A
						// missing or non-numeric version makes getAsInteger return null, and the
						// unboxing exception is caught below and stops the service.
						if(data_out.getAsInteger("version")>getPackageManager().getPackageInfo(getPackageName(), 0).versionCode){
							listener.onNewVersionAvailable(update_url,update_version);						
						}else{
							stopSelf();
						}
					} catch (Exception e) {
						stopSelf();
					}					
				}else{
					stopSelf();
				}
			}else{
				HackedLog.d(TAG, "<-- NETWORK_UNAVAILABLE");	
				stopSelf();
			}							
		}else{
			stopSelf();
		}
	}
	
	/**
	 * The download gets a second thread of its own; data becomes the file name prefix.
	 */
	private void download(Object data,final IUpdaterListener listener){
		Thread downloadThread = new Thread(){
			public void run(){
				// Данные еще не загружены				
				URLConnection conn = null;
				InputStream is = null;
				BufferedOutputStream bufOutputStream = null;
				try {		
					
					final int BUFFER_SIZE = 8*1024; // 8Kb
					int downloaded = 0;
					HackedLog.i("% UpdateVersion %", "Try to start download from : " + update_url);
					URL aURL = new URL(update_url);
	      			conn = aURL.openConnection();
	      			conn.connect();
	      			int lengthOfFile = conn.getContentLength();
	      			is = conn.getInputStream();
	      			
	      			// using the buffer of size of 8Kb	      	     
	      			BufferedInputStream bufInputStream = new BufferedInputStream(is,BUFFER_SIZE);	      			
	      			File file = new File(Environment.getExternalStorageDirectory().getPath()+"/download/"); 
	      			file.mkdir();	      			
	      			// For example, data "app" and version "12" give <external
	      			// storage>/download/app_12.apk.
	      			String file_path = Environment.getExternalStorageDirectory().getPath()+"/download/"+data+'_'+update_version+".apk";
	      			File file_to_download = new File(file_path); 
	      			
	      			HackedLog.i(TAG, "Download APK to : " + file_path);
	      			if(file_to_download.exists()){
	      				HackedLog.w(TAG, "Destination file exists. Downloaded file will replace existed.");
	      				// Removing the old file matters because the stream below opens in append
	      				// mode.
	      				file_to_download.delete();
	      			}
	      			
	      			file_to_download.createNewFile();
	      			// using the buffer of size of 8Kb to download
	      			bufOutputStream = new BufferedOutputStream( new FileOutputStream(file_to_download, true/* append */), BUFFER_SIZE);	      			
	      			byte[] data_array = new byte[BUFFER_SIZE];	      			
	      			int len = 0;	      			
	      			boolean completed = false;
	      			// read returns -1 at end of stream, which ends the loop.
	      			while ((len = bufInputStream.read(data_array, 0, data_array.length)) >=1) {
	      			    bufOutputStream.write(data_array, 0, len);
	      			    bufOutputStream.flush();	      			  
	      			    
	      			    downloaded = downloaded + len;	      			    
	      			    // The 100 ms pause per chunk limits throughput to at most about 80 KB per
	      			    // second with full 8 KB reads.
	      			    Thread.sleep(100);
	      			}
	      			HackedLog.i("% UpdateVersion %", "EOF was reached.");
	      			completed = true;
	      			
	      			bufOutputStream.close();
	      			bufInputStream.close();
	      			is.close();
	      			
	      			
	      			// Reaching this point means end of stream was read and completed is true, so
	      			// installation is requested whether or not the server reported a length;
	      			// getContentLength returns -1 when it is unknown.
	      			if(downloaded==lengthOfFile || completed){
	      				HackedLog.i("% UpdateVersion %", file_to_download.getPath());
	      				listener.installationRequest();      				
	      			}else{
	      				return;
	      			}		      			
	      			
				}catch(Exception e){
					HackedLog.e("% UpdateVersion %", "Exception : ",e);
				}finally{
					try {
						if (bufOutputStream != null) bufOutputStream.close();
						if (is != null) is.close();
					} catch (Exception e) {
						HackedLog.e("% UpdateVersion %", "Exception : ",e);
					}
					if (conn instanceof HttpURLConnection) ((HttpURLConnection) conn).disconnect();
					Thread.yield();
					stopSelf();
				}	
			}
		};
		downloadThread.start();
	}

	/**
	 * Binding is refused; the service is only ever started.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		instance = this;
		if(this.updateVersion ==null){
			if(context!=null){
				// Without an earlier actionStart, context is null and updateVersion stays null.
				this.updateVersion = new UpdateVersion(context.getPackageName(),context);
			}
		}
		HackedLog.d(TAG, "Data service was created");		
	}
	
	@Override 
	public void onDestroy(){
		super.onDestroy();
		destroyed = true;
		HackedLog.d(TAG, "Data service was destroyed");		
	}
}

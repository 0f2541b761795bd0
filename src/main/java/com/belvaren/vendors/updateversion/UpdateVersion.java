/*
 * Runs the update flow of UpdateVersionService on the main thread. The constructor sends request
 * 200 with the descriptor URL. onNewVersionAvailable then either shows a Yes/No offer or, with the
 * fast-update flag, starts the download at once. The download goes out as request 202 under a
 * progress dialog. installationRequest then swaps that dialog for one whose Install button hands
 * the downloaded APK to the installer. The res* setters and setFastUpdateFlag must run before
 * onNewVersionAvailable, because the posted dialogs read those fields. unbindContext clears
 * context and dialog, so work posted later returns early.
 */
package com.belvaren.vendors.updateversion;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Drives UpdateVersionService: asks it to check the version descriptor, offers the new version,
 * downloads it and hands it to the installer
 */
public class UpdateVersion implements UpdateVersionService.IUpdaterListener {

	/**
	 * The default base of the version descriptor's URL (setting: system property updateversion.url);
	 * the package name is appended to it
	 */
	public final static String URL_UPDATE = "http://update-server.example/version?package=";

	/**
	 * Every piece of dialog work is posted here, so it runs on the UI thread whichever thread
	 * calls the listener methods.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final String packageName;
	/**
	 * Set to null by unbindContext; each posted runnable checks it before touching the UI.
	 */
	private Context context;
	/**
	 * Holds the current dialog, which is the offer, the progress dialog or the install prompt in
	 * turn.
	 */
	private Dialog dialog;
	private String version;

	private boolean fastUpdate;
	private String resDownloading;
	private String resDownloading_desc;
	private String resNew_version_available;
	private String resNew_version_downloaded_successful;
	private String resYes;
	private String resNo;
	private String resInstall;

	public UpdateVersion(String packageName, Context context){
		this.packageName = packageName;
		this.context = context;
		// posted: the service assigns this object to its field before the check calls its setters
		handler.post(new Runnable(){
			public void run(){
				// The system property, when set, replaces URL_UPDATE as the base; the package name
				// is always appended, so an unset property gives URL_UPDATE followed directly by
				// the package name.
				UpdateVersionService.request(200, System.getProperty("updateversion.url", URL_UPDATE) + UpdateVersion.this.packageName, UpdateVersion.this);
			}
		});
	}

	public void onNewVersionAvailable(String url, String version){
		// Stored before posting, so that the Install button can later build the APK's file name
		// from it.
		this.version = version;
		handler.post(new Runnable(){
			public void run(){
				// Null here means unbindContext ran after this runnable was posted but before it
				// ran.
				if (context == null) return;
				if (fastUpdate){
					startDownload();
					return;
				}
				dialog = new AlertDialog.Builder(context)
					.setMessage(resNew_version_available)
					.setPositiveButton(resYes, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface d, int which){
							startDownload();
						}
					})
					.setNegativeButton(resNo, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface d, int which){
							// Declining the offer stops the service, so nothing is downloaded.
							UpdateVersionService.actionStop();
						}
					})
					.show();
			}
		});
	}

	private void startDownload(){
		// The two true flags make the progress dialog indeterminate and cancelable; request 202
		// then carries only the package name.
		dialog = ProgressDialog.show(context, resDownloading, resDownloading_desc, true, true);
		UpdateVersionService.request(202, packageName, this);
	}

	public void installationRequest(){
		handler.post(new Runnable(){
			public void run(){
				if (context == null) return;
				// This relies on startDownload having set dialog to the progress dialog, which is
				// dismissed here before the install prompt takes its place.
				dialog.dismiss();
				dialog = new AlertDialog.Builder(context)
					.setMessage(resNew_version_downloaded_successful)
					.setPositiveButton(resInstall, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface d, int which){
							// This path must match the file the service downloaded; for example,
							// version 2 gives <external storage>/download/<package>_2.apk, which
							// is the file UpdaterTest reads back.
							File apk = new File(Environment.getExternalStorageDirectory().getPath() + "/download/" + packageName + '_' + version + ".apk");
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
							context.startActivity(intent);
						}
					})
					.show();
			}
		});
	}

	public void unbindContext(){
		// Dismissing first and then dropping both references makes later posted work stop at its
		// context check.
		if (dialog != null) dialog.dismiss();
		dialog = null;
		context = null;
	}

	public void setFastUpdateFlag(Boolean fastUpdate){
		// A null argument counts as false.
		this.fastUpdate = Boolean.TRUE.equals(fastUpdate);
	}

	public void setResDownloading(String res){
		resDownloading = res;
	}

	public void setResDownloading_desc(String res){
		resDownloading_desc = res;
	}

	public void setResNew_version_available(String res){
		resNew_version_available = res;
	}

	public void setResNew_version_downloaded_successful(String res){
		resNew_version_downloaded_successful = res;
	}

	public void setResYes(String res){
		resYes = res;
	}

	public void setResNo(String res){
		resNo = res;
	}

	public void setResInstall(String res){
		resInstall = res;
	}
}

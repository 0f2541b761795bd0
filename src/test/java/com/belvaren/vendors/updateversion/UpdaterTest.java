/*
 * Drives Updater and UpdateVersionService end to end under Robolectric. StandInServer serves a
 * version descriptor and an APK. The system property updateversion.url points UpdateVersion at
 * that server. Each test serves a descriptor, starts the updater on a SharingActivity and builds
 * the service. It then pumps the main looper until the expected dialog shows or the service stops
 * itself. The dialogs are found by the res_* strings in the descriptor, so those texts and the
 * clicked buttons carry the flow: offer, download, install prompt, installer intent.
 */
package com.belvaren.vendors.updateversion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.zentenia.app_photoeditor.SharingActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {

	/**
	 * These bytes are what the download must write to the APK file.
	 */
	private static final byte[] APK = "new version of the app".getBytes();
	private StandInServer server;
	private SharingActivity activity;
	private ServiceController<UpdateVersionService> service;

	@Before
	public void setUp() throws Exception {
		server = new StandInServer();
		server.serve("/app.apk", APK);
		// Must be set before the activity starts the updater, because UpdateVersion reads the
		// property when it posts its first request.
		System.setProperty("updateversion.url", server.url() + "/version?package=");
		activity = Robolectric.buildActivity(SharingActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		Updater.actionStop();
		server.stop();
	}

	private void start(int version, boolean fastUpdate) {
		// Builds a descriptor for the given version and flag; the res_* values become the dialog
		// texts that await() matches, for example "New version" for the offer.
		start("<xml><url>" + server.url() + "/app.apk</url><version>" + version
				+ "</version><fast_update>" + fastUpdate + "</fast_update><res_downloading_>Downloading</res_downloading_>"
				+ "<res_downloading_desc_>Please wait</res_downloading_desc_><res_new_version_available_>New version</res_new_version_available_>"
				+ "<res_new_version_downloaded_successful_>Downloaded</res_new_version_downloaded_successful_>"
				+ "<res_yes_>Yes</res_yes_><res_no_>No</res_no_><res_install_>Install</res_install_></xml>");
	}

	private void start(String descriptor) {
		// The served key must equal the descriptor URL that UpdateVersion builds, which is the
		// property value followed by the app's package name.
		server.serve("/version?package=com.dndcorp.photoeditor", descriptor.getBytes());
		Updater.actionStart(activity);
		service = Robolectric.buildService(UpdateVersionService.class).create();
	}

	/** Runs the main looper until a dialog with the message shows, or the service stops itself */
	private AlertDialog await(String message) throws InterruptedException {
		// Up to 500 rounds with a 20 ms sleep between them, so roughly 10 s of waiting plus the
		// looper time.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing() && message.equals(shadowOf(dialog).getMessage())) return dialog;
			// An empty message means the caller expects no dialog, so the method returns null once
			// the service has stopped itself.
			if (shadowOf(service.get()).isStoppedBySelf() && message.isEmpty()) return null;
			Thread.sleep(20);
		}
		throw new AssertionError("no dialog: " + message);
	}

	@Test
	public void offerDownloadAndInstall() throws Exception {
		start(2, false);
		AlertDialog offer = await("New version");
		assertEquals("No", offer.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AlertDialog install = await("Downloaded");
		// The file name is the package name, an underscore and the version from the descriptor,
		// the same path UpdateVersion builds for the install intent.
		File apk = new File(Environment.getExternalStorageDirectory(), "download/com.dndcorp.photoeditor_2.apk");
		assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
		install.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent installer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(Uri.fromFile(apk), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());
	}

	@Test
	public void versionNotAboveShowsNothing() throws Exception {
		// A descriptor with version 1 leads to no dialog at all; the service just stops itself.
		start(1, false);
		assertNull(await(""));
		assertNull(ShadowDialog.getLatestDialog());
		service.destroy();
		// Once the service is destroyed, request reports false instead of queuing the request.
		assertFalse(UpdateVersionService.request(200, server.url(), null));
	}

	@Test
	public void descriptorWithoutUrlStops() throws Exception {
		start("<xml><version>2</version></xml>");
		assertNull(await(""));
	}

	@Test
	public void fastUpdateDownloadsWithoutOffer() throws Exception {
		start(3, true);
		await("Downloaded");
		assertTrue(new File(Environment.getExternalStorageDirectory(), "download/com.dndcorp.photoeditor_3.apk").exists());
		// The fast flag skips the offer, so no shown dialog may carry the "New version" message.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog instanceof AlertDialog && "New version".equals(shadowOf((AlertDialog) dialog).getMessage()));
		}
	}

	@Test
	public void stopUnbindsAndStops() throws Exception {
		start(2, false);
		AlertDialog offer = await("New version");
		Updater.actionStop();
		// Stopping the updater while the offer is open closes that dialog and makes the service
		// stop itself.
		assertFalse(offer.isShowing());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}
}

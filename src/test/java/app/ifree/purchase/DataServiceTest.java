/*
 * Exercises DataService under Robolectric against StandInServer. Each test starts the service with
 * a chosen SIM operator and sends it a request through DataService.request. It then waits on a
 * queue for the listener's (code, data) answer. Request URLs point at the local server, so each
 * MC_* code can be driven by the body served, by a missing body (404) or by a stopped server.
 * tearDown destroys the service and resets the static Wi-Fi flag, so that no test leaks state into
 * the next.
 */
package app.ifree.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import java.io.ByteArrayInputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSmsManager;

import server.StandInServer;

/**
 * The class implements IPurchasing only so that its C_*, MC_*, SIM_* and TAG_* constants can be
 * used without qualification.
 */
@RunWith(RobolectricTestRunner.class)
public class DataServiceTest implements IPurchasing {

	/**
	 * A blocking queue lets answer() wait up to 10 seconds for each callback instead of assuming
	 * when it arrives.
	 */
	private final BlockingQueue<Object[]> answers = new LinkedBlockingQueue<Object[]>();
	private final IPurchaseListener listener = (code, data) -> answers.add(new Object[] {code, data});
	private final Application app = RuntimeEnvironment.getApplication();
	private StandInServer server;
	private ServiceController<DataService> service;

	@Before
	public void setUp() throws Exception {
		server = new StandInServer();
	}

	@After
	public void tearDown() {
		if (service != null) service.destroy();
		// The Wi-Fi purchase flag is static, so it has to be reset here, or it would change
		// getSimStatus in later tests.
		DataService.setWiFiPurchase(false);
		server.stop();
	}

	private void start(String simOperator) {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator(simOperator);
		// The SIM operator is set before create(), so the service sees it from the start; an empty
		// operator stands for no SIM.
		service = Robolectric.buildService(DataService.class).create();
	}

	private Object[] answer(int type, Object data) throws InterruptedException {
		DataService.request(type, data, listener);
		Object[] answer = answers.poll(10, TimeUnit.SECONDS);
		assertNotNull("no answer", answer);
		return answer;
	}

	private ContentValues served(String pathAndQuery, String xml, int type, int expected) throws InterruptedException {
		server.serve(pathAndQuery, xml.getBytes());
		// The request URL drops any "&mcc=..." tail, so a test that serves a path with mcc and mnc
		// passes only if DataService appends exactly that tail itself; for example, operator
		// "25001" must become &mcc=250&mnc=01.
		Object[] answer = answer(type, server.url() + pathAndQuery.replaceAll("&mcc=.*", ""));
		assertEquals(expected, answer[0]);
		return (ContentValues) answer[1];
	}

	@Test
	public void startStopAndSimStatus() {
		assertEquals(SIM_NO_INFORMATION, DataService.getSimStatus());
		DataService.actionStart(app);
		// actionStart only sends a start intent, so the test checks that the intent was sent and
		// then builds the service itself.
		assertEquals(DataService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		start("25001");
		assertEquals(SIM_AVAILABLE, DataService.getSimStatus());
		DataService.setWiFiPurchase(true);
		// With the Wi-Fi flag on, the status reads unavailable even while a SIM is present.
		assertEquals(SIM_UNAVAILABLE, DataService.getSimStatus());
		DataService.setWiFiPurchase(false);
		DataService.actionStop();
		// actionStop makes the service stop itself and resets the status to no information.
		assertEquals(true, shadowOf(service.get()).isStoppedBySelf());
		assertEquals(SIM_NO_INFORMATION, DataService.getSimStatus());
		start("");
		assertEquals(SIM_UNAVAILABLE, DataService.getSimStatus());
	}

	@Test
	public void country() throws Exception {
		start("25001");
		// No mcc is served on this path, so a country request must reach the server exactly as
		// given.
		ContentValues data = served("/country?gameId=7", "<xml><country>RU</country></xml>", C_GET_COUNTRY, MC_COUNTRY_DATA_READY);
		assertEquals("RU", data.getAsString(TAG_COUNTRY));
	}

	@Test
	public void smsInfoCarriesMccMnc() throws Exception {
		start("25001");
		ContentValues data = served("/price?priceGroup=pricegroup&mcc=250&mnc=01",
				"<xml><price>1</price><phone>7781</phone><body>PAY 1</body><id>42</id></xml>", C_GET_SMS_INFO, MC_DATA_READY);
		assertEquals("7781", data.getAsString(TAG_PHONE));
		assertEquals("PAY 1", data.getAsString(TAG_BODY));
	}

	@Test
	public void wifiSmsInfo() throws Exception {
		start("");
		ContentValues data = served("/price?priceGroup=pricegroup", "<xml><no_sim>1</no_sim><phone>7781</phone></xml>",
				C_GET_WIFI_SMS_INFO, MC_WIFI_DATA_READY);
		assertEquals("1", data.getAsString(TAG_NO_SIM));
	}

	@Test
	public void purchaseCheckUnpaidThenPaid() throws Exception {
		start("25001");
		// Nothing is served yet, so this request gets a 404, which a purchase check reports as
		// MC_STATUS_NOT_OK rather than MC_DATA_NOT_FOUND.
		assertEquals(MC_STATUS_NOT_OK, answer(C_CHECK_PURCHASE, server.url() + "/check?uid=5")[0]);
		served("/check?uid=5&mcc=250&mnc=01", "<ok/>", C_CHECK_PURCHASE, MC_STATUS_OK);
	}

	@Test
	public void sendSms() throws Exception {
		start("25001");
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		sms.clearLastSentTextMessageParams();
		// The first SMS is reported with RESULT_OK and expects MC_SMS_WAS_SENT; the second is
		// reported with a generic failure and expects MC_CANT_SEND_SMS.
		assertEquals(MC_SMS_WAS_SENT, reportSent(sms, "first", Activity.RESULT_OK));
		assertEquals(MC_CANT_SEND_SMS, reportSent(sms, "second", SmsManager.RESULT_ERROR_GENERIC_FAILURE));
	}

	private Object reportSent(ShadowSmsManager sms, String id, int resultCode) throws Exception {
		ContentValues cv = new ContentValues();
		cv.put(TAG_PHONE, "7781");
		cv.put(TAG_BODY, "PAY " + id);
		cv.put(TAG_ID, id);
		DataService.request(C_SEND_SMS, cv, listener);
		// Waits up to 200 × 50 ms = 10 s for the service to hand the SMS to SmsManager; the params
		// were cleared beforehand, so the wait is for this message.
		for (int i = 0; i < 200 && sms.getLastSentTextMessageParams() == null; i++) Thread.sleep(50);
		ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
		assertEquals("7781", sent.getDestinationAddress());
		assertEquals("PAY " + id, sent.getText());
		sms.clearLastSentTextMessageParams();
		// Fires the sent PendingIntent with the chosen result code, then idles the main looper so
		// the receiver can turn it into an answer.
		sent.getSentIntent().send(app, resultCode, null);
		shadowOf(Looper.getMainLooper()).idle();
		return answers.poll(10, TimeUnit.SECONDS)[0];
	}

	@Test
	public void errorAnswers() throws Exception {
		start("25001");
		// Each case uses its own query (e=1 to e=4), because the server keys bodies by path and
		// query; the four cases are an error element, XML without a country, truncated XML, and no
		// body at all (404).
		served("/country?e=1", "<xml><error>blocked</error></xml>", C_GET_COUNTRY, MC_SERVER_ERROR_MESSAGE);
		served("/country?e=2", "<xml><price>1</price></xml>", C_GET_COUNTRY, MC_DATA_UNAVAILABLE);
		served("/price?e=3&mcc=250&mnc=01", "<xml><phone>", C_GET_SMS_INFO, MC_DATA_UNAVAILABLE);
		assertEquals(MC_DATA_NOT_FOUND, answer(C_GET_COUNTRY, server.url() + "/country?e=4")[0]);
		// A server that is created and then stopped leaves a local port that refuses connections,
		// which yields MC_NETWORK_UNAVAILABLE.
		StandInServer gone = new StandInServer();
		gone.stop();
		assertEquals(MC_NETWORK_UNAVAILABLE, answer(C_GET_COUNTRY, gone.url() + "/country?")[0]);
		// DataParser.readInfo returns null for truncated XML, and this is what the service turns
		// into MC_DATA_UNAVAILABLE above.
		assertNull(new DataParser().readInfo(new ByteArrayInputStream("<xml><phone>".getBytes())));
	}
}

package app.ifree.purchase;

/**
 * The collection of constants that are used for both: I/O communication between
 * module and client
 * 
 * 
 */
public interface IPurchasing {
	/**
	 * LogCat TAG
	 */
	public final static String LOG_TAG = "%% InAppsPurchase %%";

	/**
	 * Url to retrieve country data
	 */
	public final static String URL_GET_COUNTRY = "http://inapps-server.example/country?";
	/**
	 * Url to check purchase status
	 */
	public final static String URL_CHECK_PURCHASE = "http://inapps-server.example/check?";
	/**
	 * Url to retrieve sms/wifi data from server
	 */
	public final static String URL_GET_INFO = "http://inapps-server.example/priceWithGamePrefix?";
	/**
	 * URL parameter to PriceGroup
	 */
	public final static String URL_P_PRICEGROUP = "priceGroup=pricegroup";
	/**
	 * URL parameter to specify MCC
	 */
	public final static String URL_P_MCC = "&mcc=";
	/**
	 * URL parameter to specify MNC
	 */
	public final static String URL_P_MNC = "&mnc=";
	/**
	 * URL parameter to specify user id
	 */
	public final static String URL_P_UID = "&uid=";
	/**
	 * URL parameter to specify locale
	 */
	public final static String URL_P_LOCALE = "&locale=";
	/**
	 * URL parameter to specify game id
	 */
	public final static String URL_P_GAME_ID = "&gameId=";

	public final static int PRICE_GROUP_1 = 1;
	public final static int PRICE_GROUP_2 = 2;
	public final static int PRICE_GROUP_3 = 3;
	public final static int PRICE_GROUP_4 = 4;
	public final static int PRICE_GROUP_5 = 5;
	public final static int PRICE_GROUP_6 = 6;

	/**
	 * Is a unique matching name country locale;
	 */
	public final static String TAG_COUNTRY = "country";
	/**
	 * Is a unique name for country price group
	 */
	public final static String TAG_PRICE = "price";
	/**
	 * Is a unique name for pre defined SMS body
	 */
	public final static String TAG_BODY = "body";
	/**
	 * Is a unique name for SMS sender ID
	 */
	public final static String TAG_ID = "id";
	/**
	 * Is a unique name for SMS short number (receiver)
	 */
	public final static String TAG_PHONE = "phone";
	/**
	 * Is a unique name for server response error code
	 */
	public final static String TAG_ERROR = "error";
	/**
	 * Is a unique name for simcard check response
	 */
	public final static String TAG_NO_SIM = "no_sim";
	/**
	 * Is a unique name for config data xml
	 */
	public final static String TAG_XML = "xml";

	/**
	 * A data about the user country is ready
	 */
	public final static int MC_COUNTRY_DATA_READY = 4;

	/**
	 * The data how to send SMS is ready
	 */
	public final static int MC_DATA_READY = 1;

	/**
	 * An error occurs while sending SMS.
	 */
	public final static int MC_CANT_SEND_SMS = 3;

	/**
	 * Data could not be retrieved because of Locale mismatch
	 */
	public final static int MC_LOCALE_UNAVAILABLE = 14;

	/**
	 * Data not available - bad response
	 */
	public final static int MC_DATA_UNAVAILABLE = 0;

	/**
	 * User selected a country
	 */
	public final static int MC_COUNTRY_SELECTED = 6;

	/**
	 * User cancels Country Dialog
	 */
	public final static int MC_COUNTRY_DIALOG_CANCELED = 5;

	/**
	 * A response with the data how to buy through SMS without real SIM card.
	 */
	public final static int MC_WIFI_DATA_READY = 7;

	/**
	 * Purchase OK
	 */
	public final static int MC_STATUS_OK = 8;

	/**
	 * Purchase not ok
	 */
	public final static int MC_STATUS_NOT_OK = 9;

	/**
	 * The SMS was sent successfully
	 */
	public final static int MC_SMS_WAS_SENT = 2;

	/**
	 * The server could not be reached.
	 */
	public final static int MC_NETWORK_UNAVAILABLE = 11;

	/**
	 * The server responded with an unexpected HTTP code.
	 */
	public final static int MC_NETWORK_ERROR = 10;

	/**
	 * A request for the data how to send SMS depended on real user phone
	 * number.
	 */
	public final static int C_GET_SMS_INFO = 1001;

	/**
	 * A request for the data how to send SMS without real SIM card.
	 */
	public final static int C_GET_WIFI_SMS_INFO = 1002;

	/**
	 * An initial flag which is responsible for getting country enum.
	 */
	public final static int C_GET_COUNTRY = 1000;

	/**
	 * Try to send SMS.
	 */
	public final static int C_SEND_SMS = 1003;

	/**
	 * For check real purchase status
	 */
	public final static int C_CHECK_PURCHASE = 1004;

	/**
	 * The server responded that the requested data was not found
	 */
	public final static int MC_DATA_NOT_FOUND = 12;

	/**
	 * The server returns an error description inside the XML that is fetched
	 */
	public final static int MC_SERVER_ERROR_MESSAGE = 13;

	/**
	 * Representing an Sim card state, sim unavailable
	 */
	public final static int SIM_UNAVAILABLE = 2;
	/**
	 * Representing an Sim card state, sim exists and is enabled
	 */
	public final static int SIM_AVAILABLE = 1;
	/**
	 * Representing an Sim card state, no information yet
	 */
	public final static int SIM_NO_INFORMATION = 0;

}

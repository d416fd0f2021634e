package gr.cyravio.eshop.gr.statics;

import android.os.Build;

import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.Log;
import com.galneno.controls.statics.Strings;

import gr.cyravio.eshop.gr.structures.ApplicationClass;

import java.io.File;
import java.util.Map;

/**
 * Remote URLs of the application and helpers to fetch remote data and files.
 */
public class RemoteFiles {

	/**
	 *  TestServer flag
	 */
	public static final boolean TestServer = false;

	/**
	 * Base protocol
	 */
	public static final String BASE_PROTOCOL = "https://";

	/**
	 * Secure protocol
	 */
	public static final String SECURE_PROTOCOL = "https://";

	/**
	 * Base domain
	 */
	public static final String BASE_DOMAIN = "www.store.example";

	/**
	 * Base URL
	 */
	public static final String BASE_URL = BASE_PROTOCOL + BASE_DOMAIN;

	/**
	 * Secure URL
	 */
	public static final String SECURE_URL = SECURE_PROTOCOL + BASE_DOMAIN;

	/**
	 * Base mobile URL
	 */
	public static final String BASE_MOBILE = BASE_URL + "/android";

	/**
	 * Secure mobile URL
	 */
	public static final String SECURE_MOBILE = SECURE_URL + "/android";

	/**
	 * Base URL of all images
	 */
	public static String BASE_AND_URL_IMAGES =(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH ) ? "https://www.store.example/images"  : "https://images.store.example/images";

	/**
	 * Product Image which is the most common. Need to define #ID# which will be replaced by the new ID
	 */
	public static String PRODUCT_IMAGE_PATH = BASE_AND_URL_IMAGES + "/#TABLE##FOLDER#/#ID#.jpg";

	/**
	 * Product Image Very Small. Need to define #ID# which will be replaced by the new ID
	 */
	public static String PRODUCT_IMAGE_PATH_VSMALL = BASE_AND_URL_IMAGES + "/#TABLE#/VSMALL/#ID#.jpg";

	/**
	 * Product Image Small. Need to define #ID# which will be replaced by the new ID
	 */
	public static String PRODUCT_IMAGE_PATH_SMALL = BASE_AND_URL_IMAGES + "/#TABLE#/SMALL/#ID#.jpg";

	/**
	 * Product Image Normal. Need to define #ID# which will be replaced by the new ID
	 */
	public static String PRODUCT_IMAGE_PATH_NORMAL = BASE_AND_URL_IMAGES + "/#TABLE#/#ID#.jpg";

    /**
     * Product Image which is the biggest. Need to define #ID# which will be replaced by the new ID
     */
    public static String PRODUCT_IMAGE_PATH_BIG = BASE_AND_URL_IMAGES + "/#TABLE#/BIG/#ID#.jpg";

    /**
     * Constant close-web URL
     */
    public static final String CONSTANT_CLOSE_WEB = "http://app.store.example/close_web";

	/**
	 * Notification image path, ### is replaced
	 */
	public static String BASE_AND_URL_NOTIFICATION_IMAGES = BASE_AND_URL_IMAGES + "/push_message_###.png";

	/* Facebook fans page */
    public static final String PAGE_OTHER_FANS_ONLY = "https://www.facebook.com/STORE_PAGE?sk=app_FACEBOOK_APP_ID";

	/* Open home page for options (like promotions, etc) */
	public static final String PAGE_NAV_HOME_OPTIONS = SECURE_MOBILE + "/catsx_options.php";

	/* Open home page */
	public static final String PAGE_NAV_HOME = SECURE_MOBILE + "/catsx.php";

	/* Open category page */
	public static final String PAGE_NAV_CATEGORY = SECURE_MOBILE + "/subcatsx.php";
	/* Open product page */
	public static final String PAGE_NAV_PRODUCT = SECURE_MOBILE + "/itemx.php";
	/* Open stockhouse catalogue page */
	public static final String PAGE_NAV_STOCKHOUSE_CATALOGUE = SECURE_MOBILE + "/stock_catsx.php";
	/* Open stockhouse list page */
	public static final String PAGE_NAV_STOCKHOUSE_LIST = SECURE_MOBILE + "/stock_listx.php";
	/* Open stockhouse list filters page */
	public static final String PAGE_NAV_STOCKHOUSE_LIST_FILTERS = SECURE_MOBILE + "/stock_filtersx.php";
	/* Open stockhouse product page */
	public static final String PAGE_NAV_STOCKHOUSE_PRODUCT = SECURE_MOBILE + "/stock_itemx.php";
	/* Get the product comments */
	public static final String PAGE_NAV_PRODUCT_COMMENTS = SECURE_MOBILE + "/comments.php";
	/* Send a rate to the product */
	public static final String PAGE_SEND_RATING = SECURE_MOBILE + "/comments_add.php";
	/* Open search page */
	public static final String PAGE_NAV_SEARCH = SECURE_MOBILE + "/search.php";
	/* Open showcase page */
	public static final String PAGE_NAV_SHOWCASE = SECURE_MOBILE + "/linksx.php";
	/* Send a email for a shared product */
	public static final String PAGE_THANKYOU_SHARE_EMAIL = SECURE_URL +"/suggest.phtml";
	/* Open newsletter page */
	public static final String PAGE_NAV_NEWSLETTER = SECURE_MOBILE + "/newsletter.php";
	/* Google OAuth token endpoint */
	public static final String PAGE_THIRD_GOOGLE_SIGN_IN =  "https://www.googleapis.com/oauth2/v4/token";
	/* YouTube channel videos */
	public static final String PAGE_THIRD_YOUTUBE_LINK =  "https://www.youtube.com/channel/YOUTUBE_CHANNEL_ID/videos";
	/* Application store page */
	public static final String PAGE_THIRD_STORE_LINK =  "https://appgallery.huawei.com/#/app/APPGALLERY_APP_ID";
	/* Open market application page for users to rate the application */
	public static final String PAGE_THIRD_MARKET_PACKAGE_LINK =  "appmarket".concat("://details?id=###");
	/* Open page of company info */
	public static final String PAGE_WEB_COMPANY =  SECURE_MOBILE + "/company_info.php";
	/* Open page terms of site */
	public static final String PAGE_THIRD_TERMS =  SECURE_MOBILE + "/terms.php";
	/* Open page of application version news */
	public static final String PAGE_WEB_ABOUT =  SECURE_MOBILE + "/app_version_news.php";
	/* Open page for shipping costs */
	public static final String PAGE_SHIPPING = SECURE_MOBILE + "/shipping.php";
	/* Open page for crazy sundays */
	public static final String PAGE_NAV_CRAZY_SUNDAYS = SECURE_MOBILE + "/crazysundays.php";
	/* Download page for doa image */
	public static final String PAGE_OTHER_DOA_IMAGE =  SECURE_URL + "/images/DOA_Iphone.jpg";
	/* Download page for warranty image */
	public static final String PAGE_OTHER_WARRANTY_IMAGE =  SECURE_URL + "/images/2years_support_Iphone.jpg";

	/* Debug devices page */
	public static final String PAGE_DEBUG_DEVICES = "http://203.0.113.10:41666/iphone/debug/debug_devices.php";
	/* Errors page */
	public static final String PAGE_ERRORS = SECURE_MOBILE + "/errors.php";
	/* Notification read page */
	public static final String PAGE_NOTIFICATION_READ = SECURE_MOBILE + "/push_read.php";
	/* Notification update page */
	public static final String PAGE_NOTIFICATION_UPDATE = SECURE_MOBILE + "/push_update.php";
	/* Push registration page */
	public static final String PAGE_NOTIFICATION_PUSH = SECURE_MOBILE + "/push.php";

	/* Open product page validate the products inside the basket */
	public static final String PAGE_BASKET_VALIDATE = SECURE_MOBILE + "/productsx.php";
	/* Basket promotions page */
	public static final String PAGE_BASKET_PROMOS = SECURE_MOBILE + "/promocheckout.php";
	/* Open checkout page */
	public static final String PAGE_BASKET_CHECKOUT = SECURE_MOBILE + "/checkout.php";
	/* Open checkout log page */
	public static final String PAGE_BASKET_CHECKOUT_LOG = SECURE_MOBILE + "/checkout_log.php";
	/* Open web payment page */
	public static final String PAGE_BASKET_WEB_PAY = SECURE_MOBILE + "/payurl.php";

	/* Email validation page */
	public static final String PAGE_USER_EMAIL_VALIDATION = SECURE_MOBILE + "/user_email.php";
	/* Login account page */
	public static final String PAGE_USER_LOGIN = SECURE_MOBILE + "/login.php";
	/* Register account page */
	public static final String PAGE_USER_REGISTER = SECURE_MOBILE + "/user_register.php";
	/* Change account details page */
	public static final String PAGE_USER_ACCOUNT_CHANGE = SECURE_MOBILE + "/user_change.php";
	/* Change account password */
	public static final String PAGE_USER_PASSWORD_CHANGE = SECURE_MOBILE + "/user_password.php";
	/* Change email user account */
	public static final String PAGE_USER_EMAIL_CHANGE = SECURE_MOBILE + "/user_change_email.php";
	/* Delete account page */
	public static final String PAGE_USER_DELETE = SECURE_MOBILE + "/user_delete.php";
	/* Logout account page */
	public static final String PAGE_USER_LOGOUT = SECURE_MOBILE + "/logout.php";
	/* Orders account page */
	public static final String PAGE_USER_ORDERS = SECURE_MOBILE + "/orders.php";
	/* Orders status account page */
	public static final String PAGE_USER_ORDER_STATUS = SECURE_MOBILE + "/status.php";
	/* Wishlist account page */
	public static final String PAGE_USER_WISHLIST = SECURE_MOBILE + "/wishlist.php";
	/* Points page */
	public static final String PAGE_NAV_POINTS = SECURE_MOBILE + "/eshoppoints.php";
	/* Specials page */
	public static final String PAGE_NAV_SPECIALS = SECURE_MOBILE + "/eshopspecials.php";
	/* Wizards page */
	public static final String PAGE_NAV_WIZARDS = SECURE_MOBILE + "/wizard.php";
	/* Icons of wizards page */
	public static final String WIZARDS_ICONS = "https://images.store.example/images/iphone/new_wizard#ID#.png";

    /* Quick search for list */
    public static final String PAGE_NAV_SEARCH_QUICK = SECURE_URL + "/sort_search_group.phtml";
	/* List page */
	public static final String PAGE_NAV_LIST = SECURE_MOBILE + "/listx.php";
	/* List filters page */
	public static final String PAGE_NAV_LIST_FILTERS = SECURE_MOBILE + "/filtersx.php";

    /**
     *  Sets new Images Path
     */
	public static void SetImagesPaths(String new_images_url) {
		// Null or empty falls back to the same API-level choice as the field initializer above.
		// Keep the two in step.
		if (Strings.isEmptyOrNull(new_images_url)) {
            new_images_url = (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH ) ? "https://www.store.example/images"  : "https://images.store.example/images";
        }
		BASE_AND_URL_IMAGES = new_images_url;
		if(BASE_AND_URL_IMAGES.endsWith("/")){
			BASE_AND_URL_IMAGES = BASE_AND_URL_IMAGES.substring(0, BASE_AND_URL_IMAGES.length() - 1);
		}
        PRODUCT_IMAGE_PATH = BASE_AND_URL_IMAGES + "/#TABLE##FOLDER#/#ID#.jpg";
        PRODUCT_IMAGE_PATH_VSMALL = BASE_AND_URL_IMAGES + "/#TABLE#/VSMALL/#ID#.jpg";
        PRODUCT_IMAGE_PATH_SMALL = BASE_AND_URL_IMAGES + "/#TABLE#/SMALL/#ID#.jpg";
        PRODUCT_IMAGE_PATH_NORMAL = BASE_AND_URL_IMAGES + "/#TABLE#/#ID#.jpg";
        PRODUCT_IMAGE_PATH_BIG = BASE_AND_URL_IMAGES + "/#TABLE#/BIG/#ID#.jpg";
		BASE_AND_URL_NOTIFICATION_IMAGES = BASE_AND_URL_IMAGES + "/push_message_###.png";
	}

	/**
	 * Gets the data from the remote server
	 * @param url The full url of the remote webpage
	 * @return The return page text
	 */
	public static String GetRemoteData(String url) {
		// Every GetRemoteData overload ends in the six-argument version with these defaults: no
		// parameters, Remote.DEFAULT_X_ACCESS_TOKEN, no header items, force_ssl false, retry true.
		return GetRemoteData(url, null);
	}

	/**
	 * Gets the data from the remote server
	 * @param url The full url of the remote webpage
	 * @param key_value The data for the http data to do (like device_type=1)
	 * @return The return page text
	 */
	public static String GetRemoteData(String url, Map<String, String> key_value) {
		// Unlike DownloadFile, which defaults to a null token, fetching data sends the default
		// access token when none is given.
		return GetRemoteData(url, key_value, Remote.DEFAULT_X_ACCESS_TOKEN);
	}

	/**
	 * Gets the data from the remote server
	 * @param url The full url of the remote webpage
	 * @param key_value The data for the http data to do (like device_type=1)
	 * @param user_token Access token
	 * @return The return page text
	 */
	public static String GetRemoteData(String url, Map<String, String> key_value, String user_token) {
		return GetRemoteData(url, key_value, user_token, null);
	}

	/**
	 * Gets the data from the remote server
	 * @param url The full url of the remote webpage
	 * @param key_value The data for the http data to do (like device_type=1)
	 * @param user_token Access token
	 * @return The return page text
	 */
	public static String GetRemoteData(String url, Map<String, String> key_value, String user_token, String[] header_items) {
		return GetRemoteData(url, key_value, user_token, header_items, false);
	}

	/**
	 * Gets the data from the remote server
	 * @param url The full url of the remote webpage
	 * @param key_value The data for the http data to do (like device_type=1)
	 * @param user_token Access token
	 * @param force_ssl Forces a secure connection
	 * @return The return page text
	 */
	public static String GetRemoteData(String url, Map<String, String> key_value, String user_token, String[] header_items, boolean force_ssl) {
		return GetRemoteData(url, key_value, user_token, header_items, force_ssl, true);
	}

	/**
	 * Gets the data from the remote server
	 * @param url The full url of the remote webpage
	 * @param key_value The data for the http data to do (like device_type=1)
	 * @param user_token Access token
	 * @param force_ssl Forces a secure connection
	 * @param retry Flag to allow a retry
	 * @return The return page text
	 */
	public static String GetRemoteData(String url, Map<String, String> key_value, String user_token, String[] header_items, boolean force_ssl, boolean retry) {
		// The logged line is for reading only: parameters are appended with "&" when the url
		// already has a query, otherwise with "?". The request itself uses the untouched url and
		// map. NullToEmpty keeps a null url from throwing inside the log call.
		if (ApplicationClass.DEBUG_MODE) {
			Log.e("GetRemoteData", Strings.NullToEmpty(url) + (Strings.NullToEmpty(url).contains("?") ? "&" : "?") + Strings.MapToUrlParams(key_value, false));
		}
		// All request behavior, including what a failure returns and how a retry works, comes from
		// Remote; this class only supplies defaults.
		return Remote.GetRemoteData(url, key_value, user_token, header_items, force_ssl, retry);
	}

	/**
	 * Downloads the file from remote
	 * @param url The target webpage to download
	 * @return The result of the download.
	 */
	public static boolean DownloadFile(String url, File file) {
		// The cast chooses the map-based overload. A bare null would match both the String and the
		// Map three-argument versions and fail to compile.
		return DownloadFile(url, file, (Map<String, String>)null);
	}

	/**
	 * Downloads the file from remote
	 * @param url The target webpage to download
	 * @param file The filename that we want to use to save
	 * @param user_token Access token
	 * @return The result of the download.
	 */
	public static boolean DownloadFile(String url, File file, String user_token) {
		// The token-only overloads use Remote.FILE_DOWNLOAD_TIMEOUT unless a timeout is given, and
		// join the map-based chain with a null map.
		return DownloadFile(url, file, user_token, Remote.FILE_DOWNLOAD_TIMEOUT);
	}

	/**
	 * Downloads the file from remote
	 * @param url The target webpage to download
	 * @param file The filename that we want to use to save
	 * @param user_token Access token
	 * @param timeout The desired timeout to use for the http calls
	 * @return The result of the download.
	 */
	public static boolean DownloadFile(String url, File file, String user_token, int timeout) {
		return DownloadFile(url, file, null, user_token, timeout);
	}

	/**
	 * Downloads the file from remote
	 * @param url The target webpage to download
	 * @param file The filename that we want to use to save
	 * @param key_value The arguments that we are going to use for the download.
	 * @return The result of the download.
	 */
	public static boolean DownloadFile(String url, File file, Map<String, String> key_value) {
		// With no token given, downloads pass null rather than the default access token used by
		// GetRemoteData.
		return DownloadFile(url, file, key_value, null);
	}

	/**
	 * Downloads the file from remote
	 * @param url The target webpage to download
	 * @param file The filename that we want to use to save
	 * @param key_value The arguments that we are going to use for the download.
	 * @param user_token Access token
	 * @return The result of the download.
	 */
	public static boolean DownloadFile(String url, File file, Map<String, String> key_value, String user_token) {
		return DownloadFile(url, file, key_value, user_token, Remote.FILE_DOWNLOAD_TIMEOUT);

	}

	/**
	 * Downloads the file from remote
	 * @param url The target webpage to download
	 * @param file The filename that we want to use to save
	 * @param key_value The arguments that we are going to use for the download.
	 * @param user_token Access token
	 * @param timeout The desired timeout to use for the http calls
	 * @return The result of the download.
	 */
	public static boolean DownloadFile(String url, File file, Map<String, String> key_value, String user_token, int timeout) {
		return DownloadFile(url, file, key_value, user_token, timeout, null);
	}

	/**
	 * Downloads the file from remote
	 * @param url The target webpage to download
	 * @param file The filename that we want to use to save
	 * @param key_value The arguments that we are going to use for the download.
	 * @param user_token Access token
	 * @param timeout The desired timeout to use for the http calls
	 * @return The result of the download.
	 */
	public static boolean DownloadFile(String url, File file, Map<String, String> key_value, String user_token, int timeout, String[] header_items) {
		// Retry is on unless the caller passes false to the last overload.
		return DownloadFile(url, file, key_value, user_token, timeout, header_items, true);
	}

	/**
	 * Downloads the file from remote
	 * @param url The target webpage to download
	 * @param file The filename that we want to use to save
	 * @return The result of the download.
	 */
	public static boolean DownloadFile(String url, File file, Map<String, String> key_value, String user_token, int timeout, String[] header_items, boolean retry) {
		// Same debug-only log format as GetRemoteData; the download itself uses the original url
		// and map.
		if (ApplicationClass.DEBUG_MODE) {
			Log.e("DownloadFile", Strings.NullToEmpty(url) + (Strings.NullToEmpty(url).contains("?") ? "&" : "?") + Strings.MapToUrlParams(key_value, false));
		}
		// Every DownloadFile overload ends here, and the returned flag is whatever Remote reports
		// for the download.
		return Remote.DownloadFile(url, file, key_value, user_token, timeout, header_items, retry);
	}
}

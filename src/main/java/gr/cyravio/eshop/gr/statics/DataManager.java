package gr.cyravio.eshop.gr.statics;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Toast;

import com.galneno.controls.objects.ImageDownloaderSimple;
import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Media;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Serializer;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Toasts;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.activities.MainActivity;
import gr.cyravio.eshop.gr.fragments.HistoryFragment;
import gr.cyravio.eshop.gr.fragments.PreferencesFragment;
import gr.cyravio.eshop.gr.structures.ApplicationClass;
import gr.cyravio.eshop.gr.structures.Banner;
import gr.cyravio.eshop.gr.structures.CreditType;
import gr.cyravio.eshop.gr.structures.DeliveryMethod;
import gr.cyravio.eshop.gr.structures.HistoryItem;
import gr.cyravio.eshop.gr.structures.ListFilter;
import gr.cyravio.eshop.gr.structures.ListFilterGroup;
import gr.cyravio.eshop.gr.structures.Order;
import gr.cyravio.eshop.gr.structures.PaymentBank;
import gr.cyravio.eshop.gr.structures.PaymentMethod;
import gr.cyravio.eshop.gr.structures.Product;
import gr.cyravio.eshop.gr.structures.PushCategory;
import gr.cyravio.eshop.gr.structures.User;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DataManager {
	
	public static final int LIST_PAGE_LIMIT = 25;// The number of products or categories or offers or news which will be shown per page (because of pagination)
	
	public static final User user = new User();// Holds the user's data
	
	public static final ArrayList<DeliveryMethod> deliveryMethods = new ArrayList<DeliveryMethod>();// Holds all the delivery methods
	public static final ArrayList<PaymentMethod> paymentMethods = new ArrayList<PaymentMethod>();// Holds all the payment methods for the current instance of the application, such as cash, card, bank etc
	public static final ArrayList<PushCategory> push_categories = new ArrayList<PushCategory>();// Holds all the order status categories where a push will be sent upon status change
	public static final ArrayList<PaymentBank> paymentBanks = new ArrayList<PaymentBank>();// Holds all the payment banks
	public static final ArrayList<CreditType> creditTypes = new ArrayList<CreditType>();// Holds the group of available credit months, eg 1, 4, 6, etc to take out credit for the product selected
	
	public static final ArrayList<Product> basket = new ArrayList<Product>(0);// The list of products that the user has selected to buy
	
	public static final ArrayList<Banner> associatedApps = new ArrayList<Banner>();// An ArrayList holding the advertisements of the associated applications
	
	public static boolean working_on_delivery_methods = false;// A lock mechanism to hold other threads from setting delivery methods while this is set as 'true'
	
	public static final int DEFAULT_MAX_THREADS_IMAGES = 90;
	public static final int DEFAULT_MAX_THREADS_XML = 2;
	public static int MAX_THREADS_IMAGES = DEFAULT_MAX_THREADS_IMAGES;// The maximum allowed number of threads the ImageDownloader should use to download images at the same time.
	public static int MAX_THREADS_XML = DEFAULT_MAX_THREADS_XML;// The maximum allowed number of threads the Remote dwwnloader should use to download XMLs and other data at the same time.
	public static long MAX_THREADS_LAST_UPDATE = 0;// The last time in milliseconds the number of allowed threads was checked and updated
	
	public static boolean LOW_MEMORY_DEVICE = false;
	public static boolean CHECKOUT_LOG = false;
 
	public static boolean working_basket_cost = false;// Used to hold all of the app to calculate the basket cost. This should be called in the beginning of the method, and set at false in the end of the method.

	public static String COMPANY_DEPENDED_PHONE;// Holds the default application company phone number.
	public static String COMPANY_DEPENDED_EMAIL_SERVICE;// Holds the default application company service email.
	public static String COMPANY_DEPENDED_EMAIL_SALES;// Holds the default application company sales email.
	public static String COMPANY_DEPENDED_EMAIL_ORDERS;// Holds the default application company orders email.
	public static String COMPANY_DEPENDED_FAX;// Holds the default application company service fax.
	
 	public static int MARGIN = 0;// Holds the default values used for margins, such as list items margins, e.t.c. Read from resources.
 	public static int PADDING = 0;// Holds the default values used for padding, such as list items padding, e.t.c. Read from resources.
 	public static int CLICKABLE_SIZE = 0;// Holds the default accepted size for a clickable image. Read from resources.
 	public static int GRID_ITEM_IMAGE_SIZE = 0;// Holds the default size in pixels a product images should hold in lists (depends on each application resolution)

 	public static String DEVICE_DENSITY_GROUP;// Holds the folder suffix for the product images (depending on device resolution)
 	public static String PRODUCT_IMAGE_FOLDER;// Holds the name of the folder which will store the product images
	 		 
	public static int TEXT_SIZE_DEFAULT;
	public static int TEXT_SIZE_EXTRA_EXTRA_SMALL;
	public static int TEXT_SIZE_EXTRA_SMALL;
	public static int TEXT_SIZE_SMALL;
	public static int TEXT_SIZE_SMALL_MEDIUM;
	public static int TEXT_SIZE_MEDIUM;
	public static int TEXT_SIZE_MEDIUM_LARGE;
	public static int TEXT_SIZE_LARGE;
	public static int TEXT_SIZE_EXTRA_LARGE;
	public static int TEXT_SIZE_EXTRA_EXTRA_LARGE;
	
	public static String PRICE_EXHAUSTED_STRING = "εξαντλημένο";// A price with this value is treated as exhausted by fixPrice
	public static final int PRICE_EXHAUSTED = R.string.exhausted;
 	public static void Initialize()
	{		
		try
		{
			// If any resource lookup fails, the rest of this block is skipped, including
			// ReadHistory.
			COMPANY_DEPENDED_PHONE = ApplicationClass.context.getString(R.string.company_depended_phone);
			COMPANY_DEPENDED_EMAIL_SERVICE = ApplicationClass.context.getString(R.string.company_depended_email_service);
			COMPANY_DEPENDED_EMAIL_SALES = ApplicationClass.context.getString(R.string.company_depended_email_sales);
			COMPANY_DEPENDED_EMAIL_ORDERS = ApplicationClass.context.getString(R.string.company_depended_email_orders);
			COMPANY_DEPENDED_FAX = ApplicationClass.context.getString(R.string.company_depended_fax);
			
	 		// getDimension returns pixels as a float, and the cast drops the fraction, so 12.7
	 		// becomes 12.
	 		MARGIN = (int)ApplicationClass.context.getResources().getDimension(R.dimen.margin_common);
	 		PADDING = (int)ApplicationClass.context.getResources().getDimension(R.dimen.padding_common);
	 		CLICKABLE_SIZE = (int)ApplicationClass.context.getResources().getDimension(R.dimen.clickable_size);
	 		GRID_ITEM_IMAGE_SIZE = (int)ApplicationClass.context.getResources().getDimension(R.dimen.grid_item_product_image_size);
	 		
			DEVICE_DENSITY_GROUP = ApplicationClass.context.getString(R.string.device_density_group);
			PRODUCT_IMAGE_FOLDER = ApplicationClass.context.getString(R.string.product_image_folder);
	
			TEXT_SIZE_DEFAULT = (int)ApplicationClass.context.getResources().getDimension(R.dimen.text_size_default);
			TEXT_SIZE_EXTRA_EXTRA_SMALL = (int)ApplicationClass.context.getResources().getDimension(R.dimen.text_size_extra_extra_small);
			TEXT_SIZE_EXTRA_SMALL = (int)ApplicationClass.context.getResources().getDimension(R.dimen.text_size_extra_small);
			TEXT_SIZE_SMALL = (int)ApplicationClass.context.getResources().getDimension(R.dimen.text_size_small);
			TEXT_SIZE_SMALL_MEDIUM = (int)ApplicationClass.context.getResources().getDimension(R.dimen.text_size_small_medium);
			TEXT_SIZE_MEDIUM = (int)ApplicationClass.context.getResources().getDimension(R.dimen.text_size_medium);
			TEXT_SIZE_MEDIUM_LARGE = (int)ApplicationClass.context.getResources().getDimension(R.dimen.text_size_medium_large);
			TEXT_SIZE_LARGE = (int)ApplicationClass.context.getResources().getDimension(R.dimen.text_size_large);
			TEXT_SIZE_EXTRA_LARGE = (int)ApplicationClass.context.getResources().getDimension(R.dimen.text_size_extra_large);
			TEXT_SIZE_EXTRA_EXTRA_LARGE = (int)ApplicationClass.context.getResources().getDimension(R.dimen.text_size_extra_extra_large);
			
			// In this class these Product fields are set only by Initialize.
			Product.AVAIL_COLOR_READY = ApplicationClass.context.getResources().getColor(R.color.availability_ready);
			Product.AVAIL_COLOR_1_2 = ApplicationClass.context.getResources().getColor(R.color.availability_1_2);
			Product.AVAIL_COLOR_2_3 = ApplicationClass.context.getResources().getColor(R.color.availability_2_3);
			Product.AVAIL_COLOR_4_7 = ApplicationClass.context.getResources().getColor(R.color.availability_4_7);
			Product.AVAIL_COLOR_8_15 = ApplicationClass.context.getResources().getColor(R.color.availability_8_15);
			Product.AVAIL_COLOR_15_30 = ApplicationClass.context.getResources().getColor(R.color.availability_15_30);
			Product.AVAIL_COLOR_EXHAUSTED = ApplicationClass.context.getResources().getColor(R.color.availability_exhausted);
			Product.AVAIL_COLOR_UNKNOWN = ApplicationClass.context.getResources().getColor(R.color.availability_unknown);
	
			
			Log.d("METRICS", "DENSITY: " + ApplicationClass.context.getString(R.string.device_density_group));
	
			ReadHistory();
		}
		catch(Exception e) { ErrorHandler.PrintError(e); }
	}
	/**
	 * Returns the default delivery method, which is returned if no other method is available
	 * @return
	 */
	public static DeliveryMethod getDefaultDeliveryMethod()
	{
		// Creates a new object on every call, so it is never the same reference as any entry of
		// deliveryMethods.
		return new DeliveryMethod(ApplicationClass.context.getString(R.string.hardcoded_delivery_method), 0, true);
	}
	/**
	 * Returns the delivery method with the given value, or the default delivery method if none matches.
	 * @param value
	 * @return
	 */
	public static DeliveryMethod getDeliveryMethodByValue(int value)
	{
		for(DeliveryMethod dm : deliveryMethods)
		{
			if(dm.value == value) return dm;
		}
		
		// An unknown value falls back to a new default with value 0, not to the first list entry.
		return getDefaultDeliveryMethod();
	}
	public static String[] getDeliveryMethodsInArray(ArrayList<DeliveryMethod> dms)
	{
		if(dms == null) return new String[0];
		
        String[] dmsArray = new String[dms.size()];
        for(int i=0;i<dms.size();i++) { dmsArray[i] = dms.get(i).text; }
        return dmsArray;
	}
	/**
	 * Removes null entries, entries with value 1 and later duplicates of a value from the given list.
	 */
	public static void RemoveDuplicatesDeliveryMethods(ArrayList<DeliveryMethod> methods)
	{
		// Scans from the end so removals do not shift entries not yet visited. Each entry is
		// compared only with the ones before it, so the first occurrence of a value survives. A
		// list with one entry is left untouched, even if that entry is null or has value 1.
		if(methods != null && methods.size() > 1)
			for(int x=methods.size()-1;x>=0;x--)
				if(methods.get(x) == null || methods.get(x).value == 1) methods.remove(x);
				else
					for(int y=x-1;y>=0;y--)
						if(methods.get(x).value == methods.get(y).value) { methods.remove(x);break; }
	}
	public static void RemoveInvalidCreditTypes()
	{
		// Runs backwards for the same reason. A null or empty value string removes the entry.
		for(int p=creditTypes.size()-1;p>=0;p--) if(Strings.NullToEmpty(creditTypes.get(p).value).equals("")) creditTypes.remove(p);
	} 
	public static void RemoveInvalidPaymentBanks()
	{
		for(int p=paymentBanks.size()-1;p>=0;p--) if(Strings.NullToEmpty(paymentBanks.get(p).value).equals("")) paymentBanks.remove(p);
	}
	public static void RemoveInvalidPaymentMethods()
	{
		// Negative values are removed, and 0 and above are kept.
		for(int p=paymentMethods.size()-1;p>=0;p--) if(paymentMethods.get(p).value < 0) paymentMethods.remove(p);
	}
	public static void RemoveInvalidDeliveryMethods()
	{
		for(int p=deliveryMethods.size()-1;p>=0;p--) if(deliveryMethods.get(p).value < 0) deliveryMethods.remove(p);
	}
	public static CreditType getDefaultCreditType()
	{
		// creditTypes is final and never null here, so an empty list gives null.
		if(creditTypes != null && creditTypes.size() > 0) return creditTypes.get(0);
		else return null;
	}
	/**
	 * Returns the default payment method for the application if no data were loaded from the API.
	 * @return
	 */
	public static PaymentMethod getDefaultPaymentMethod()
	{
		// Same text and value 1 as the hardcoded cash entry, but a separate object.
		return new PaymentMethod(ApplicationClass.context.getString(R.string.hardcoded_payment_method_cash), 1, PaymentMethod.METHOD.CASH);
	}
	/**
	 * Replaces the payment methods with the default (hardcoded) card, cash and bank payment methods.
	 */
	public static void CreatePaymentMethodsHardcoded()
	{
		paymentMethods.clear();
		// Values 0, 1 and 2 are all kept by RemoveInvalidPaymentMethods.
		paymentMethods.add(new PaymentMethod(ApplicationClass.context.getString(R.string.hardcoded_payment_method_card), 0, PaymentMethod.METHOD.CARD));
		paymentMethods.add(new PaymentMethod(ApplicationClass.context.getString(R.string.hardcoded_payment_method_cash), 1, PaymentMethod.METHOD.CASH));
		paymentMethods.add(new PaymentMethod(ApplicationClass.context.getString(R.string.hardcoded_payment_method_bank), 2, PaymentMethod.METHOD.BANK));
	}
	/**
	 * Returns the reference to the PaymentMethod object derived from the given value or the default payment method if no such payment method is known.
	 */
	public static PaymentMethod getPaymentMethodByValue(int value)
	{
		for(PaymentMethod pm : paymentMethods)
		{
			if(pm.value == value) return pm;
		}
		
		return getDefaultPaymentMethod();
	}
	public static String[] getPaymentMethodsInArray(ArrayList<PaymentMethod> pms)
	{
		if(pms == null) return new String[0];
		
        String[] pmsArray = new String[pms.size()];
        for(int i=0;i<pms.size();i++) { pmsArray[i] = pms.get(i).text; }
        return pmsArray;
	}
	/**
	 * Returns a String array to be used to show in the list for selecting credit months.
	 */
	public static String[] getCreditTypesInArray()
	{
		// Keeps the order of creditTypes, so a selected index maps straight back into the list.
		String[] ctlist = new String[creditTypes.size()];
		for(int i=0;i<creditTypes.size();i++) ctlist[i] = creditTypes.get(i).text;
		return ctlist;
	}
	/**
	 * Returns a String array to be used to show in the list for selecting an invoice method (receipt or invoice).
	 */
	public static String[] getInvoiceMethodsInArray()
	{
		// Index 0 is receipt and index 1 is invoice.
		return new String[] {ApplicationClass.context.getString(R.string.order_type_receipt), ApplicationClass.context.getString(R.string.order_type_invoice)};
	}

	/**
	 * Sets the number of columns of the given GridView for the current orientation.
	 * @param destinationGrid The GridView whose columns should be fixed.
	 * @return the number of columns for the current orientation, for the shorter screen edge and for the longer screen edge
	 */
	public static int[] FixGridColumns(GridView destinationGrid) {
		Metrics.getDisplayMetrics();
		// Portrait uses the shorter-edge rule and landscape the longer-edge rule.
		int[] columns = {
				GetColumns(Metrics.isPortrait),//Columns for the current orientation
				GetColumns(true),//Columns measured against the shorter screen edge
				GetColumns(false) };//Columns measured against the longer screen edge
		try 
		{
			// A null grid throws here and the exception is caught. The columns are still returned.
			destinationGrid.setNumColumns(columns[0]);
		} 
		catch (Exception e) { ErrorHandler.PrintError(e); }

		return columns;
	}
	/**
	 * Returns the number of grid columns for the given screen edge.
	 * @param portrait true to measure against the shorter screen edge, false to measure against the longer one
	 * @return
	 */
	private static int GetColumns(boolean portrait)
	{
		int columns = 1;
		int width_dp = Metrics.screenWidthDp;
		int height_dp = Metrics.screenHeightDp;
		
		// true measures the shorter screen edge, false the longer one.
		int edge = (portrait ?
				Math.min(width_dp, height_dp) :
					Math.max(width_dp, height_dp));
		
		// Shorter edge: under 800 dp gives 1 column, otherwise 2. Longer edge: up to 800 dp gives
		// 1, up to 1024 dp gives 2, above that 3. Example: a 600 x 1024 dp screen gives 1 for the
		// shorter edge and 2 for the longer one.
		if(portrait) 
			if(portrait)
				columns = (edge < 800 ? 1 : 2);
			else
				columns = 1;
		else
			columns = (edge <= 800 ? 1 : (edge <= 1024 ? 2 : 3));
		
		return columns;
	}
	public static String fixPrice(String input, boolean bZeroExhausted)
	{
		return fixPrice(input, bZeroExhausted, false);
	}
	/**
	 * Call with input set to "" to receive "Exhausted" text or null
	 * @param input
	 * @param bZeroExhausted If this is true then if the parsed price is 0 it will be returned as "Exhausted" text or null
	 * @param bAppendZeroCurrency
	 * @return
	 */
	public static String fixPrice(String input, boolean bZeroExhausted, boolean bAppendZeroCurrency)
	{
		// Null, empty and the exhausted marker all give the same result as a zero price.
		if(Strings.isEmptyOrNull(input) || input.equals(PRICE_EXHAUSTED_STRING))
		{
			if(bZeroExhausted) return ApplicationClass.context.getString(R.string.exhausted);
			else return null;
		}
		else
		{
			try
			{
				// Commas become points before the digits are kept. Example: "12,5" is read as 12.5
				// and returned with two decimals and the euro symbol.
				String fixed = Float.parseFloat(Strings.KeepOnlyDigitsAndPoints(input.replace(",", "."))) + "";
				float price = Float.parseFloat(fixed);
				// With bZeroExhausted set, a price of zero or less gives the exhausted text, which
				// wins over bAppendZeroCurrency. Only without it does "0.00" plus the euro symbol
				// come back.
				if(price <= 0)
				{
					if(bZeroExhausted) return ApplicationClass.context.getString(R.string.exhausted);
					else if(bAppendZeroCurrency) return "0.00" + ApplicationClass.context.getString(R.string.symbol_euro);
					else return null;
				}
				else
					return Strings.formatDoubleDecimalPlaces(price, 2) + ApplicationClass.context.getString(R.string.symbol_euro);
			}
			catch(Exception e)
			{
				ErrorHandler.PrintError(e);
				// Text that cannot be parsed is returned unchanged, not null.
				return input;
			}
		}
	}
	public static float PriceToFloat(String input)
	{
		if(input != null)
			try
			{
				// Returns 0 for null or unparseable input, so an unreadable price cannot be told
				// apart from a zero one. Commas are converted before digits are kept, as in
				// fixPrice.
				return Float.parseFloat(Strings.KeepOnlyDigitsAndPoints(input.replace(",", ".")));
			}
			catch(Exception e)
			{
				return 0;
			}
		else
			return 0;
	}
	/**
	 * Reads the basket list from the SharedPreferences and updates the basket list if any object is previously saved.
	 */
	public static void ReadBasket()
	{
		int i;
		// The basket is emptied before reading, so if every format fails it stays empty rather
		// than keeping old entries.
		basket.clear();
		SharedPreferences pref = ApplicationClass.context.getSharedPreferences("basket", Context.MODE_PRIVATE);
		
		//Try to read the whole list as one serialized object
		try {
			// Three stored formats are tried in order: the whole list under "list", then one
			// serialized Product per "object_N" key, then separate fields per "product_N" keys.
			// SaveBasket writes only the first format. The first stage that finishes without an
			// exception and finds stored entries fills the basket and returns.
			@SuppressWarnings("unchecked")
			ArrayList<Product> basketList = (ArrayList<Product>)Serializer.StringToObject(pref.getString("list", null));
			if(basketList != null)
			{
				basket.addAll(basketList);
				return;
			}
		} catch (Exception e) { }
		
		Product temp;
		ArrayList<Product> tempList = null;
		
		//Try to read products as serial objects
		try
		{
			tempList = new ArrayList<Product>();
			// Indices must run without gaps from 0. The first missing "object_N" key ends the
			// loop, so entries after a gap are never read.
			for(i=0;;i++)
				if(pref.contains("object_" + i))
					tempList.add((Product)Serializer.StringToObject(pref.getString("object_" + i, null)));
				else
					break;
		}
		catch(Exception e)
		{
			// Any failure drops every entry read in this stage, not only the one that failed.
			tempList = null;
		}
		
		if(tempList != null && tempList.size() > 0)
		{
			basket.addAll(tempList);
			return;
		}

		//Try to read old entries for basket
		tempList = null;
		try
		{
			tempList = new ArrayList<Product>();
			for(i=0;;i++)
			{
				if(pref.contains("product_" + i))
				{
					temp = new Product();
					// A field stored with a different type makes its getter throw. That entry is
					// skipped and the loop moves on to the next index.
					try
					{
						temp.id = pref.getString("product_id_" + i, null);
						temp.title = pref.getString("product_title_" + i, null);
						temp.price = pref.getString("product_price_" +i, null);
						temp.quantity = pref.getInt("product_quantity_" + i, 0);
						temp.max_quantity = pref.getInt("product_max_quantity_" + i, 0);
					}
					catch (Exception e) {continue;}
					
					temp.category = pref.getString("product_category_" + i, null);
					temp.subcategory = pref.getString("product_subcategory_" + i, null);
					temp.availability = pref.getString("product_availability_" + i, null);
					
					temp.FixImagesFromId();
					tempList.add(temp);
					temp = null;
				}
				else break;
			}
		}
		catch(Exception e)
		{
			tempList = null;
		}
		
		if(tempList != null) basket.addAll(tempList);
	}
	/**
	 * Saves the basket to the SharedPreferences
	 */
	public static void SaveBasket()
	{
		try
		{
			// Only the single "list" format is written.
			ApplicationClass.context.getSharedPreferences("basket", Context.MODE_PRIVATE).edit()
				.putString("list", Serializer.ObjectToString(basket)).commit();
		} catch(Exception e) { ErrorHandler.PrintError(e); }
	}
	/**
	 * Clears basket and updates SharedPreferences
	 */
	public static void ClearBasket()
	{
		basket.clear();
		
		//Try to clear SharedPreferences
		try
		{
			// Clears the whole "basket" preferences file, including keys left by older stored
			// formats, not only "list".
			ApplicationClass.context.getSharedPreferences("basket", Context.MODE_PRIVATE).edit().clear().commit();
		}
		catch(Exception e) { ErrorHandler.PrintError(e); }

		//Try to update basket
		if(MainActivity.this_static != null)
			try
			{
				MainActivity.this_static.UpdateBasketBadge();
			} catch(Exception e) { ErrorHandler.PrintError(e); }
	}
	/**
	 * Calls AddToBasket(Product item, 1)
	 * @param item
	 */
	public static void AddToBasket(Product item) { AddToBasket(item, 1); }
	/**
	 * Calls AddToBasket(Product item, quantity, true)
	 * @param item
	 * @param quantity
	 */
	public static void AddToBasket(Product item, int quantity) { AddToBasket(item, quantity, true); }
	/**
	 * Adds a product to basket. The basket is saved and the basket badge is updated.
	 * @param item
	 * @param quantity
	 */
	public static void AddToBasket(Product item, int quantity, boolean sendAnalyticsEvent)
	{
		if(basket != null && item != null && item.id != null)
		try
		{
			Product product = null;
			// Cleared on the passed item even when an existing basket entry is updated instead of
			// the item being added.
			item.availability = null;
			//Tries to increase item quantity
			boolean changed = false;
			for(int i=0;i<basket.size();i++)
			{
				product = basket.get(i);
				// Matches by id only, so an existing entry is found whatever its oem.
				if(product.id.equals(item.id))//If such item is found we increase its quantity based on the passed quantity
				{
					// The passed item's oem decides what happens. A non-empty oem resets the
					// basket entry to 1 instead of adding to it.
					if(Strings.isEmptyOrNull(item.oem))
					{
						// The limit is the smaller of the two max_quantity values. Example: with 3
						// in the basket, adding 4 with maxima 5 and 10 sets the quantity to 5 and
						// shows the max quantity toast.
						int maxQuantity = Math.min(item.max_quantity, product.max_quantity);
						if(product.quantity + quantity > maxQuantity)
						{
							Toast.makeText(ApplicationClass.context, 
									Strings.getString(R.string.basket_dialog_item_existed_max_quantity).replace("#MAX_QUANTITY#", maxQuantity + " " + Strings.getString(maxQuantity == 1 ? R.string.product_piece : R.string.product_pieces))
									, Toast.LENGTH_LONG).show();
							product.quantity = maxQuantity;
						}
						else
						{
							Toast.makeText(ApplicationClass.context, R.string.basket_dialog_item_existed, Toast.LENGTH_SHORT).show();
							product.quantity += quantity;
						}
					}
					else
					{
						Toast.makeText(ApplicationClass.context, R.string.basket_dialog_stock_item_existed, Toast.LENGTH_SHORT).show();
						product.quantity = 1;
					}
					
					changed = true;
					break;
				}
			}
			if(!changed)//If product is not found we add it to the list
			{
				if(Strings.isEmptyOrNull(item.oem)) item.quantity = quantity;
				else item.quantity = 1;
				basket.add(item);
			}
			SaveBasket();
			if(MainActivity.this_static != null) MainActivity.this_static.UpdateBasketBadge();
			// The analytics event carries the passed item, not the basket entry whose quantity
			// changed.
			if(sendAnalyticsEvent) GAnalytics.SendCartEvent(ApplicationClass.context, new ArrayList<Product>(Arrays.asList(item)), true);
			if(PreferencesFragment.SOUNDS) Media.PlaySoundResource(R.raw.add_to_cart);
		}
		catch(Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	}
	public static void AddMultipleToBasket(ArrayList<Product> products)
	{
		if(basket != null && products != null && products.size() != 0)
		try
		{
			Product product;
			boolean found;
			int added = 0;
			for(int i=0;i<products.size();i++)
			{
				product = products.get(i);
				if(product != null && product.id != null) 
				{
					product.FixFloatPrices();
					// Products priced at zero or less after FixFloatPrices are skipped and not
					// counted.
					if(product.float_price <= 0) continue;
					product.availability = null;
					found = false;
					//Tries to increase item quantity
					for(int j=0;j<basket.size();j++)
					{
						if(basket.get(j).id.equals(product.id))//If such item is found we increase its quantity
						{
							found = true;
							// Existing entries with an oem are reset to 1 and not counted as
							// added.
							if(Strings.isEmptyOrNull(product.oem))
							{
								added++;
								// Existing entries grow by one per occurrence, without the
								// max_quantity check that AddToBasket makes.
								basket.get(j).quantity++;
							}
							else
								basket.get(j).quantity = 1;
							break;
						}
					}
					if(!found)//If product is not found we add it to the list
					{
						added++;
						product.quantity = 1;
						basket.add(product);
					}
				}
			}
			SaveBasket();
			if(MainActivity.this_static != null) MainActivity.this_static.UpdateBasketBadge();
			if(added > 0) {
				// The "###" in the message is replaced with the number of products added or
				// increased.
				Toasts.Show(Application.context.getString(R.string.basket_dialog_n_items_added).replace("###", "" + added), Toast.LENGTH_SHORT);
				if(PreferencesFragment.SOUNDS) Media.PlaySoundResource(R.raw.add_to_cart);
			}
			else Toasts.Show(R.string.basket_dialog_no_item_added, Toast.LENGTH_SHORT);
		}
		catch(Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	}
	/**
	 * If item is exists in the basket, then it is removed and basket is refreshed.
	 * @param id
	 */
	public static void RemoveFromBasket(String id)
	{
		if(basket != null && !Strings.isEmptyOrNull(id))
		try 
		{
			Product product = null;
			for(int i=0;i<basket.size();i++)
			{
				product = basket.get(i);
				if(Strings.isEqual(basket.get(i).id, id))
				{
					// Removes only the first product with this id, then the loop ends.
					basket.remove(product);
					SaveBasket();
					GAnalytics.SendCartEvent(ApplicationClass.context, new ArrayList<Product>(Arrays.asList(product)), false);
					if(PreferencesFragment.SOUNDS) Media.PlaySoundResource(R.raw.remove_from_cart);
					break;
				}
			}
		} 
		catch(Exception e) { ErrorHandler.PrintError(e); }
	}
	/**
	 * If item is exists in the basket, then it is removed and basket is refreshed.
	 * @param product
	 */
	public static void RemoveFromBasket(Product product)
	{
		if(basket != null && product != null)
		try
		{
			for(int i=0;i<basket.size();i++) 
				if(basket.get(i).equals(product)) 
				{
					// remove(Object) uses equals, like the check above, so the first equal entry
					// is removed.
					basket.remove(product);
					SaveBasket();
					GAnalytics.SendCartEvent(ApplicationClass.context, new ArrayList<Product>(Arrays.asList(product)), false);
					if(PreferencesFragment.SOUNDS) Media.PlaySoundResource(R.raw.remove_from_cart);
					break;
				}
		}
		catch (Exception e) { ErrorHandler.PrintError(e); }
	}
	/**
	 * Creates four string representations of the basket items: the ids of the products without oem, the ids of the promo products (comma separated),
	 * the "id oem" pairs of the products with oem and the quantities of all products.
	 * @param split_char_between_products
	 * @return
	 */
	public static String[] GetBasketProductsString(String split_char_between_products)
	{
		// A null separator becomes "|". The promo list always uses "," whatever separator is
		// passed.
		if(split_char_between_products == null) split_char_between_products = "|";
		// Index 0 holds the ids of products without oem. Index 1 holds the comma separated ids of
		// promo products. Index 2 holds "id oem" pairs. Index 3 holds the quantities of every
		// basket product. Example: with "|", a basket of A (quantity 2) and B (oem "X", promo,
		// quantity 1) gives {"A", "B", "B X", "2|1"}. Quantities follow the whole basket order, so
		// once both kinds are present index 3 cannot be paired position by position with index 0
		// or 2 alone.
		String[] products = new String[] {"","","",""};
		try
		{
			for(int i=0;i<basket.size();i++)
			{
				Product product = basket.get(i);
				if(!Strings.isEmptyOrNull(product.oem)) products[2] += (products[2].length() == 0 ? "" : split_char_between_products) + product.id + " " + product.oem;
				else products[0] += (products[0].length() == 0 ? "" : split_char_between_products) + product.id;
				products[1] += (product.isPromo == true ? (products[1].length() == 0 ? "" : ",") + product.id : "");
				products[3] += (products[3].length() == 0 ? "" : split_char_between_products) + product.quantity;
			}
			return products;
		}
		catch(Exception e)
		{
			// On failure the strings built so far are returned, so they may be cut short.
			ErrorHandler.PrintError(e);
			return products;
		}
	}
	/**
	 * Calculates the cost of the basket items, without wrapping, shipping or other cost, and sets it into the Order instance to be used to calculate  
	 * @param order An instance of an order, whose products_cost, total_cost are set.
	 * @return
	 */
	public static synchronized float GetBasketProductsCost(Order order)
	{
		//Wait for any other thread to finish working for the basket cost, if such a thread is currently running.
		while(working_basket_cost) try { Log.e("GetBasketProductsCost", "Other thread is working on basket cost. Waiting...");Thread.sleep(100); } catch (Exception e) {}
		// Set only after the wait loop sees false. Exceptions from individual products are caught
		// inside, so the flag is cleared even when one product fails.
		working_basket_cost = true;
		
		order.products_cost = 0;
		
		// The loop runs over a copy, so adds or removes on basket from elsewhere do not break it.
		// The Product objects are still shared, and their float_price, float_cost and cost are
		// updated in place.
		ArrayList<Product> basketClone = new ArrayList<Product>(basket);
		try
		{
			for(Product product : basketClone)
			{
				product.float_price = PriceToFloat(product.price);
				// Evaluated left to right in float. Example: price 12.5 and quantity 3 give 12.5 *
				// 100 = 1250, times 3 = 3750, divided by 100 = 37.5.
				product.float_cost = product.float_price * 100 * product.quantity / 100;
				product.cost = fixPrice(product.float_cost + "", false);
				order.products_cost += product.float_cost;
			}
		}
		catch (Exception e) {ErrorHandler.PrintError(e);}
		// Adds whatever shipping_cost and wrapping_cost the order already holds.
		// GetBasketProductsWrappingCost also recomputes this total from products_cost, so call it
		// after this method for the total to include the current products cost.
		order.total_cost = order.products_cost + order.shipping_cost + order.wrapping_cost;
		working_basket_cost = false;
		return order.products_cost;
	}
	/**
	 * Calculates the wrapping costs and sets them into the order
	 * @param order An instance of an order, whose total_cost, wrapping_quantity, wrapping_text, wrapping_cost are set.
	 * @return the products cost of the order
	 */
	public static float GetBasketProductsWrappingCost(Order order)
	{
		order.wrapping_cost = 0;
		order.wrapping_quantity = 0;
		
		try
		{
			ArrayList<Product> basketClone = new ArrayList<Product>(basket);
			for(Product product : basketClone)
			{
				// Clamps the wrap count on the product itself. Example: wrap_quantity 3 with
				// quantity 2 becomes 2, and with wrap_price 1.5 it adds 1.5 * 100 * 2 / 100 = 3.0
				// to wrapping_cost.
				product.wrap_quantity = Math.min(product.wrap_quantity, product.quantity);
				order.wrapping_quantity += product.wrap_quantity;
				order.wrapping_cost += product.wrap_price * 100 * product.wrap_quantity / 100;
			}
		}
		catch (Exception e) {ErrorHandler.PrintError(e);}
		
		order.wrapping_text = Strings.getString(order.wrapping_quantity > 0 ? R.string.checkout_wrapping_with : R.string.checkout_wrapping_no).replace("#PRODUCTS#", "" + order.wrapping_quantity);
		// No wrapped pieces means no wrapping cost, even if a product has a wrap_price.
		if(order.wrapping_quantity == 0) order.wrapping_cost = 0;
		order.total_cost = order.products_cost + order.shipping_cost + order.wrapping_cost;
		// Returns products_cost, not the wrapping cost. products_cost is read from the order and
		// is not recalculated here.
		return order.products_cost;
	}
	/**
	 * Reads the Fragment visits history from the SharedPreferences and sets the resulting valid HistoryItems into HistoryFragment.history_items ArrayList, 
	 * though it does NOT deny duplicates, so it will read all fragment visits one by one, if same fragment is visited more than one times.
	 */
	public static void ReadHistory()
	{
		try
		{
			HistoryFragment.history_items = new ArrayList<HistoryItem>();
			SharedPreferences pref = ApplicationClass.context.getSharedPreferences("history", Context.MODE_PRIVATE);
			HistoryItem temp = null;
			// Numbering starts at 1 and stops at the first missing id. The key names must match
			// the ones SaveHistory writes exactly.
			for(int j=1;pref.getString("fragmnent_" + j + "_id", null) != null;j++)
			{
				temp = new HistoryItem(pref.getString("fragmnent_" + j + "_id", null),
						pref.getString("fragmnent_" + j + "_title", null), 
						pref.getString("fragmnent_" + j + "_tag", null), 
						pref.getString("fragmnent_" + j + "_link", null));
				// Invalid items are dropped, but reading goes on with the next number.
				if(temp.is_valid()) HistoryFragment.history_items.add(temp);
			}
		}
		catch(Exception e) {ErrorHandler.PrintError(e);}	
	}
	/**
	 * Saves the Fragment visits history list from the HistoryFragment.history_items ArrayList to the SharedPreferences named "history", though it does NOT
	 * deny duplicates, so it will save all fragment visits one by one, if same fragment is visited more than one times.
	 */
	public static void SaveHistory()
	{
		try
		{
			int i = 0;
			SharedPreferences pref = ApplicationClass.context.getSharedPreferences("history", Context.MODE_PRIVATE);
			// Clears first so that entries beyond the new list length do not remain. Numbering
			// starts at 1 to match ReadHistory.
			pref.edit().clear().commit();
			for(HistoryItem item : HistoryFragment.history_items)
			{
				i++;
				// One commit per item, so an exception midway leaves only the items before it
				// stored.
				pref.edit()
					.putString("fragmnent_" + i + "_id", item.id)
					.putString("fragmnent_" + i + "_title", item.title)
					.putString("fragmnent_" + i + "_link", item.link)
					.putString("fragmnent_" + i + "_tag", item.tag).commit();
			}
		}
		catch(Exception e) {ErrorHandler.PrintError(e);}	
	}

	/**
	 * Returns the serial file for the given file, named as the given file with the suffix '_serial', or null if the file is null.
	 * @param file
	 */
	public static File SetSerialFile(File file)
	{
		// Example: "/data/list.xml" gives "/data/list.xml_serial".
		return (file == null ? null : new File(file.toString() + "_serial"));
	}
	
	/**
	 * Loops the list of filter groups, creating a String in the form &group1=filter1|filter2&group2=filter3|filter4 
	 * with the URL encoded keys of the groups and of their checked filters.
	 * If a group has no checked filters, then it is skipped, and only this group is not added to the url parameters
	 * @param filters
	 * @return
	 */
	public static String getFiltersUrlParameters (ArrayList<ListFilterGroup> filters)
	{
		if(filters != null && filters.size() != 0)
		try
		{
			StringBuilder urlFiltersPart = new StringBuilder();
			StringBuilder urlFiltersPartValueParenthese = null;
			for(ListFilterGroup group : filters)
			{
				if(urlFiltersPartValueParenthese == null) urlFiltersPartValueParenthese = new StringBuilder();
				else urlFiltersPartValueParenthese.setLength(0);
				// Filter keys are URL encoded as UTF-8, and the "|" between them is added
				// unencoded. Example: a group "brand" with checked filters "a b" and "c" gives
				// "&brand=a+b|c".
				for(ListFilter filter : group.filters) if(filter.isChecked) urlFiltersPartValueParenthese.append((urlFiltersPartValueParenthese.length() > 0 ? "|" : "") + URLEncoder.encode(filter.key, "UTF-8"));
				if(urlFiltersPartValueParenthese.length() > 0) 
				{//If the current group has any checked filters then it is added to the url parameters
					// Every group starts with "&", so a non-empty result begins with "&".
					urlFiltersPart.append("&");
					urlFiltersPart.append(URLEncoder.encode(group.key, "UTF-8"));//encode the filter group text
					urlFiltersPart.append("=");
					urlFiltersPart.append(urlFiltersPartValueParenthese.toString());
				}
			}
			// Any exception, such as a group with a null filter list, makes the whole result an
			// empty string.
			return urlFiltersPart.toString();
		}
		catch(Exception e) { ErrorHandler.PrintError(e); return ""; }
		else return "";
	}
	/**
	 * Counts the checked filters of all the given filter groups
	 * @param filters
	 * @return
	 */
	public static int CountListSelectedFilters(ArrayList<ListFilterGroup> filters)
	{
		int selected = 0;
		try
		{
			if(filters != null && filters.size() > 0) 
				for(ListFilterGroup group : filters)
					if(group != null && group.filters != null && group.filters.size() > 0)
						for(ListFilter filter : group.filters)
							if(filter != null && filter.isChecked) selected ++;
		}
		catch (Exception e) {ErrorHandler.PrintError(e);}
		return selected;
	}
	/**
	 * Accepts a Bundle and puts all the keys with non empty values, except the forbidden ones, into the given map, returning them also as url parameters,
	 * followed by the user's offer parameter.
	 * @param bundle
	 * @param destinationParams may be null
	 * @param forbiddenParameters may be null
	 * @return
	 */
	public static String HandleFragmentBundles(Bundle bundle, Map<String, String> destinationParams, String[] forbiddenParameters)
	{
		if(bundle != null && bundle.size() != 0)
		{
			StringBuilder urlFiltersPart = new StringBuilder();
			try
			{
				main_loop :
				for(String key : bundle.keySet()) 
				{
					// Bundle.getString returns null for values that are not Strings, so only
					// non-empty String entries are copied.
					if(key != null && !Strings.isEmptyOrNull(bundle.getString(key)))
					{
						if(forbiddenParameters != null && forbiddenParameters.length > 0)
						{
							for(String possibleForbidden : forbiddenParameters)
							{
								if(possibleForbidden != null && possibleForbidden.equals(key))
								{
									// A forbidden key jumps to the next bundle key, leaving it out
									// of both the map and the url.
									continue main_loop;
								}
							}
						}
						if(destinationParams == null) destinationParams = new HashMap<String, String>();
						destinationParams.put(key, bundle.getString(key));
						
						urlFiltersPart.append("&");
						urlFiltersPart.append(key);
						urlFiltersPart.append("=");
						// Keys and values are appended as they are, without URL encoding.
						urlFiltersPart.append(bundle.getString(key));
					}
				}
			}
			catch(Exception e) { ErrorHandler.PrintError(e); }
			
			try
			{
				// The offer parameter is added even when no bundle key was used, but only once if
				// the bundle already produced the same text.
				String offerString = "&offer=" + user.GetOffersString();
				if(!urlFiltersPart.toString().contains(offerString)) urlFiltersPart.append(offerString);
			}
			catch (Exception e) { ErrorHandler.PrintError(e); }
			
			return urlFiltersPart.toString();
		}
		else
			return "";
 	}
	
	/**
	 * Appends the device memory status for the current fragment to the memory log file and returns the whole log
	 */
	public static String DeviceMemoryDump()
	{
		StringBuilder sb = new StringBuilder();
		try
		{
			File procMemoryinfo = new File("/proc/meminfo");
			File logMemoryFile = new File(LocalFiles.FilesDirectory + "memory.txt");
			
			sb.append(LocalFiles.ReadFileContents(logMemoryFile));
			
			String[] meminfo = LocalFiles.ReadFileContents(procMemoryinfo).split("\n");
			if(sb.length() == 0)
			{
				sb.append("Fragment");
				// The header is written only when the log file is empty. Each /proc/meminfo name
				// before ':' becomes a column.
				for(String line : meminfo) sb.append("\t" + line.split(":")[0]);
				sb.append("\n");
			}
			sb.append((FragmentNavigator.currentFragment != null ? FragmentNavigator.currentFragment.NAVIGATOR_TAG : ""));
			// Keeps only the digits of each line, so "MemTotal: 1024 kB" becomes 1024.
			for(String line : meminfo) sb.append("\t" + Strings.KeepOnlyDigits(line));
			sb.append("\n");
			
			// The file is rewritten with all earlier rows plus the new one, so it grows with every
			// call.
			LocalFiles.WriteStringToFile(logMemoryFile, sb.toString());
		}
		catch(Exception e) {ErrorHandler.PrintError(e);}
		return sb.toString();
	}
	/**
	 * Removes all child views of the given View, assuming it is a ViewGroup.
	 * @param baseView null safe
	 */
	public static void ClearBaseView(View baseView)
	{
		try
		{
			((ViewGroup)baseView).removeAllViews();
		}
		catch(Exception e) { ErrorHandler.PrintError(e); }

	}
	/**
	 * Lowers the image sizes and the retries of the image downloaders for low memory devices.
	 */
	public static void SetLowMemoryMode()
	{
		Log.d("Memory", "Setting low memory options");
		com.galneno.controls.objects.ImageDownloader.IMAGE_VIEW_SIZE_DENOMINATOR = 2;
		com.galneno.controls.objects.ImageDownloader.IMAGE_SCREEN_SIZE_DENOMINATOR = 2;
		com.galneno.controls.objects.ImageDownloader.MAX_RETRIES = 5;
		ImageDownloaderSimple.MAX_RETRIES = 5;
	}
	/**
	 * Copies the passed string into the default Clipboard.
	 */
	public static boolean CopyToClipboard(String text)
	{
		try
		{
			ClipboardManager clipboard = (ClipboardManager) ApplicationClass.context.getSystemService(Context.CLIPBOARD_SERVICE);
			// "last copy" is only the clip's label. Returns false if the clipboard cannot be
			// reached.
			clipboard.setPrimaryClip(ClipData.newPlainText("last copy", text));
			return true;
		} catch (Exception e) { ErrorHandler.PrintError(e); return false; }
	}
	
	public static void SetDownloadersMaxThreads()
	{
		if(System.currentTimeMillis() - MAX_THREADS_LAST_UPDATE > 1 * 60 * 60 * 1000)
		{
			MAX_THREADS_LAST_UPDATE = System.currentTimeMillis();
			MAX_THREADS_IMAGES = DEFAULT_MAX_THREADS_IMAGES;
			MAX_THREADS_XML = DEFAULT_MAX_THREADS_XML;
		}
		// Pushes the current limits to both downloaders on every call.
		Remote.setMaxThreads(MAX_THREADS_XML);
		com.galneno.controls.objects.ImageDownloader.setMaxThreads(MAX_THREADS_IMAGES);
	}
	
	public static boolean ShouldRequestFileFromServer(File[] files, long time_threshold_millis)
	{
		return ShouldRequestFileFromServer(files, time_threshold_millis, false);
	}

	public static boolean ShouldRequestFileFromServer(File[] files, long time_threshold_millis, boolean ignore_cache_size)
	{
		// A null or empty array always needs a request. Otherwise one null or stale file is enough
		// to return true.
		if(files == null || files.length == 0) return true;
		for(File file : files)
		{
			if(file == null 
					|| DataManager.ShouldRequestFileFromServer(file, time_threshold_millis, ignore_cache_size) 
					) 
				return true;
		}
		return false;
	}
	
	public static boolean ShouldRequestFileFromServer(File file1, File file2, long time_threshold_millis)
	{
		return ShouldRequestFileFromServer(file1, file2, time_threshold_millis, false);
	}

	public static boolean ShouldRequestFileFromServer(File file1, File file2, long time_threshold_millis, boolean ignore_cache_size)
	{
		// True if either file is null or either one has to be requested again.
		return (file1 == null || file2 == null ||
				DataManager.ShouldRequestFileFromServer(file1, time_threshold_millis, ignore_cache_size) || 
				DataManager.ShouldRequestFileFromServer(file2, time_threshold_millis, ignore_cache_size));
	}
	
	/**
	 * Makes a check if a file on the memory storage can be used in the application, or if it should be requested from the server again.
	 * The method takes into consideration if the app settings limit the space on the device to be used for data caching, so if this can't be achieved we should download always.
	 */
	public static boolean ShouldRequestFileFromServer(File filename_object, long time_threshold_millis)
	{
		return ShouldRequestFileFromServer(filename_object, time_threshold_millis, false);
	}

	/**
	 * Makes a check if a file on the memory storage can be used in the application, or if it should be requested from the server again.
	 * The file is requested again if it is missing or empty, if caching is disabled (unless ignore_cache_size is set), if it was not modified today
	 * or if it is older than the given threshold.
	 */
	public static boolean ShouldRequestFileFromServer(File filename_object, long time_threshold_millis, boolean ignore_cache_size)
	{
		try
		{
			// A null file throws here and the exception is caught below, so null also means the
			// file is requested from the server.
			if(!filename_object.exists()) return true;
			if(filename_object.length() == 0) return true;
			// A cache size of zero or less means nothing is served from disk unless the caller
			// sets ignore_cache_size.
			if(!ignore_cache_size && PreferencesFragment.CACHE_SIZE <= 0) return true;
			// Both dates use the device's local time zone, so a file counts as fresh only if it
			// was modified on the current calendar day. Example: with a one hour threshold, a file
			// written at 23:30 is requested again at 00:10, although it is only 40 minutes old.
			String last_file_date = DateFormat.format("yyyy-MM-dd", filename_object.lastModified()) + "";
			String current_date = DateFormat.format("yyyy-MM-dd", new Date()) + "";
			if(!last_file_date.equals(current_date)) return true;
			// This check comes on top of the same-day check: the age in milliseconds must also not
			// exceed time_threshold_millis. A file with a timestamp in the future has a negative
			// age and passes this check.
			if(System.currentTimeMillis() - filename_object.lastModified() > time_threshold_millis) return true;
		}
		catch(Exception e)//Could not access the file
		{
			ErrorHandler.PrintError(e);
			return true;
		}
		return false;
	}
	
	/**
	 * Applies the orientation preference to the given activity: sensor portrait, sensor landscape or the user's preferred orientation.
	 * @param activity
	 */
	public static void SetOrientation(Activity activity)
	{
		try {
			// 1 locks to sensor portrait and 2 to sensor landscape. Any other value follows the
			// user's setting.
			if(PreferencesFragment.ORIENTATION == 1) activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			else if(PreferencesFragment.ORIENTATION == 2) activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			else activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		} catch (Exception e) { ErrorHandler.PrintError(e); }
	}

	/**
	 * Puts every entry of the source map into the target map, together with the key=value pairs found after the first '&' in each source value,
	 * and returns all the keys put.
	 * If source is null then a String array with one empty value is returned.
	 */
	public static String[] FiltersToNameValuePairs(Map<String, String> source, Map<String, String> target)
	{
		try
		{
			StringBuilder keys = new StringBuilder();
			String value = "";
			String[] valueParts = null;
			String[] valuePartCurrent = null;
			
			if(source != null && source.size() > 0)
				for(String sourceKey : source.keySet())
				{
					if(Strings.isEmptyOrNull(sourceKey)) continue;
					
					value = source.get(sourceKey);
					// Only the parts after the first '&' are split into pairs. The part before it
					// is kept only inside the whole value.
					valueParts = value.split("&");
					for(int valuePartIndex = 1;valuePartIndex < valueParts.length;valuePartIndex++)
					{
						valuePartCurrent = valueParts[valuePartIndex].split("=");
						if(valuePartCurrent.length > 1)
						{
							target.put(valuePartCurrent[0], valuePartCurrent[1]);
						}
						// A part without '=' still adds its name to the keys but puts nothing into
						// target.
						keys.append((keys.length() > 0 ? "###" : "") + valuePartCurrent[0]);
					}
					
					// The whole source value is also stored under its own key. Example: {"price" =
					// "x&min=1&max=5"} puts min=1, max=5 and price="x&min=1&max=5" into target and
					// returns {"min", "max", "price"}.
					target.put(sourceKey, value);
					keys.append((keys.length() > 0 ? "###" : "") + sourceKey);
				}
			// With no keys collected, "".split returns a one element array holding an empty
			// string. That is what callers get for a null or empty source.
			return keys.toString().split("###");
		}
		catch(Exception e) { ErrorHandler.PrintError(e); }
		// Reached only after an exception, for example a null value in source. Entries already put
		// into target stay there.
		return new String[0];
	}
	
	/**
	 * We compare a Product to see if it is already in the List of products.
	 * Because we may have products for sale and oem sales we compare using product.id + product.oem
	 * @param product
	 * @param products
	 * @return the index of the product within the List or -1
	 */
	public static int ProductInList(Product product, ArrayList<Product> products)
	{
		try
		{
			if(product != null && products != null && products.size() > 0)
			{
				// The key joins id and oem, so "12|" and "12|X" are different products. Null
				// fields count as empty.
				String productIdentification = Strings.NullToEmpty(product.id) + "|" + Strings.NullToEmpty(product.oem);
				for(Product checkedProduct : products)
					if(productIdentification.equals(Strings.NullToEmpty(checkedProduct.id) + "|" + Strings.NullToEmpty(checkedProduct.oem)))
					{
						// indexOf returns the index of the first element equal to the match.
						return products.indexOf(checkedProduct);
					}
			}
		}
		catch (Exception e) {ErrorHandler.PrintError(e);}
		
		return -1;
	}

	/**
	 * Loops the ArrayList of PushCategory and tries to update the static PushCategory DataManager.push_categories list.
	 * </br>Categories not already in the list are added.
	 * @param newCategories
	 * @param configMode If true then the enabled property of the categories already in the list is updated, otherwise they are left as they are
	 */
	public static void UpdatePushCategories(ArrayList<PushCategory> newCategories, boolean configMode)
	{
		// newCategories must not be null. That case is not caught here.
		for(PushCategory newCategory : newCategories)
		{
			if(newCategory == null || Strings.isEmptyOrNull(newCategory.id)) continue;
			boolean added_as_new = true;
			for(PushCategory oldCategory : push_categories)
			{
				if(oldCategory == null || Strings.isEmptyOrNull(oldCategory.id)) continue;
				if(oldCategory.id.equals(newCategory.id))
				{
					added_as_new = false;
					if(configMode) oldCategory.enabled = newCategory.enabled;//In config mode we do not replace the categories, but just override the configuration
					break;
				}
			}
			// Added by reference. A repeated id later in newCategories then finds this entry and
			// is not added twice.
			if(added_as_new) push_categories.add(newCategory);//If it is not already in list then we add it as new
		}
	}
	
	public static View GetViewByTag(String tag) { return GetViewByTag(tag, 0); }		
	
	public static View GetViewByTag(String tag, int tagKey) { return GetViewByTag(tag, tagKey, null); }
	
	/**
	 * Loops recursively all the views in the base view, searching for the view with the given tag and returning the reference to this view
	 * @param tag the tag being searched for
	 * @param tagKey id of the setTag(key, value) inserted in the view being searched for, to ensure that we are not looking for other views which may also have set a tag with un-identical meaning. A tagKey 0 means we don't care about the key.
	 * @param baseViewGroup the view to search in, or null to search in the current activity's window
	 * @return the view if it is found, otherwise null
	 */
	public static View GetViewByTag(String tag, int tagKey, ViewGroup baseViewGroup)
	{
		try
		{
			// Falls back to the current activity's decor view.
			if(baseViewGroup == null) baseViewGroup = (ViewGroup)ApplicationClass.current_activity.getWindow().getDecorView();
			// With tagKey 0 the plain tag set by setTag(Object) is compared, and the base view
			// itself is included in the search.
			if(tagKey == 0) return baseViewGroup.findViewWithTag(tag);
			else 
			{
				View view = null;
				for(int i=0;i<baseViewGroup.getChildCount();i++)
				{
					// Each child is checked before its own children are searched, depth first. The
					// base view's own keyed tag is never checked. A keyed tag that is not a String
					// throws, and the whole search returns null.
					if(Strings.IsEqual(tag, (String)baseViewGroup.getChildAt(i).getTag(tagKey))) return baseViewGroup.getChildAt(i);
					else if(baseViewGroup.getChildAt(i) instanceof ViewGroup)
					{
						view = GetViewByTag(tag, tagKey, (ViewGroup)baseViewGroup.getChildAt(i));
						if(view != null) return view;
					}
				}
			}
		}
		catch (Exception e) { ErrorHandler.PrintError(e); }
		
		return null;
	}
	/**
	 * Accepts a url parameter and decodes it repeatedly, as many times as it has been encoded, in order to return it as it gets.
	 * @param param
	 * @return
	 */
	public static String DecodeUrlParamAsItGets(String param)
	{
		if(Strings.isEmptyOrNull(param)) return param;
		
		String decoded = "";
		try
		{
			// Each pass undoes one level of encoding, and "+" also becomes a space. Example:
			// "a%2520b" becomes "a%20b", then "a b", then stays "a b" and the recursion stops.
			decoded = URLDecoder.decode(param);
		}
		catch(Exception e) 
		{
			// A malformed escape makes decoding throw. The input is then kept, which equals param
			// and ends the recursion.
			decoded = param;
		}
		
		if(!decoded.equals(param)) return DecodeUrlParamAsItGets(decoded);
		else return decoded;
	}
}

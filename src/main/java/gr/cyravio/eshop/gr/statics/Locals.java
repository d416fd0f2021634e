/*
 * Holds the names of shared-preference stores and cached data files, and clears the cached
 * newsletter and specials data so the next load fetches it again. Every file name starts with
 * FILES_PREFIX, and several keep a literal ### segment as written here.
 */
package gr.cyravio.eshop.gr.statics;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;

import java.io.File;

public class Locals {

    public static final String SP_USER = "accountdata";
    public static final String SP_PREFERENCES = "preferences_data";
    public static final String SP_HISTORY = "history";
    public static final String SP_SEARCH = "search";
    public static final String SP_BASKET = "basket";
    public static final String SP_ORDERS = "orders";
    public static final String SP_GOOGLE_CONVERSION_TRACKING = "gct";

    /**
     * Prepended to every cache file name below, including NOTIFICATION_IMAGE.
     */
    public static final String FILES_PREFIX = "eshop_";

    public static final String XML_HOME = FILES_PREFIX + "home.xml";
    public static final String XML_CATEGORY = FILES_PREFIX + "category_###.xml";
    public static final String XML_STOCKHOUSE_CATALOGUE = FILES_PREFIX + "stockhouse_catalogue.xml";
    public static final String XML_LIST = FILES_PREFIX + "list_###.xml";
    public static final String XML_LIST_FILTERS = FILES_PREFIX + "filters_###.xml";
    public static final String XML_STOCKHOUSE_LIST = FILES_PREFIX + "stockhouse_list_###.xml";
    public static final String XML_STOCKHOUSE_LIST_FILTERS = FILES_PREFIX + "stockhouse_filters_###.xml";
    public static final String XML_PRODUCT = FILES_PREFIX + "product_###.xml";
    public static final String XML_SHOWCASE = FILES_PREFIX + "showcase_###.xml";
    public static final String XML_NEWSLETTER = FILES_PREFIX + "newsletter.xml";
    public static final String XML_SPECIALS= FILES_PREFIX + "specials.xml";
    public static final String XML_WIZARDS= FILES_PREFIX + "wizards.xml";
    public static final String XML_CRAZY_SUNDAYS = FILES_PREFIX + "crazy.xml";
    public static final String XML_POINTS = FILES_PREFIX + "points.kml";
    public static final String XML_WISHLIST = FILES_PREFIX + "wishlist.xml";

    public static final String NOTIFICATION_IMAGE = FILES_PREFIX + "notification_image";

    /**
     * Deletes the cached newsletter and specials files, together with their serial files, so they are reloaded
     */
    public static void DeleteFilesOnNotification() {
        // Paths are formed by plain string concatenation with LocalFiles.CacheDirectory, adding no
        // separator. For each cached file, the companion returned by DataManager.SetSerialFile is
        // deleted too. File.delete on a missing file returns false, which is ignored, so absent
        // files are not an error.
        try {
            File file1 = new File(LocalFiles.CacheDirectory + Locals.XML_NEWSLETTER);
            File file2 = DataManager.SetSerialFile(file1);
            file1.delete();
            file2.delete();

            // The offers-specific newsletter copy is named by appending "&offer=" and the user's
            // offers string. If DataManager.user is null this throws, and the catch below then
            // skips the remaining deletions, including the specials files.
            File file3 = new File(LocalFiles.CacheDirectory + Locals.XML_NEWSLETTER + "&offer=" + DataManager.user.GetOffersString());
            File file4 = DataManager.SetSerialFile(file3);
            file3.delete();
            file4.delete();

            File file5 = new File(LocalFiles.CacheDirectory + Locals.XML_SPECIALS);
            File file6 = DataManager.SetSerialFile(file5);
            file5.delete();
            file6.delete();
        } catch (Exception ex) {
            // Exceptions are only logged and not rethrown to the caller.
            ErrorHandler.PrintError(ex);
        }
    }
}

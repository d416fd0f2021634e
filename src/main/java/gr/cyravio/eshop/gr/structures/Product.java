/*
 * Holds one shop product as raw strings from the data feed plus values derived from them, and
 * helps list cells show it. The Fix* and Get* methods derive the link, image paths, float prices,
 * discount and a hash key from id, price and the other strings, so they must run after those
 * strings are set. Rating drawables are looked up once into two shared static tables indexed by
 * the rating. GetBitmapNow returns the first image from a local temp file or downloads it on the
 * calling thread, and the nested ViewHolder caches a list cell's views and stores itself on the
 * cell.
 */
package gr.cyravio.eshop.gr.structures;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.Bitmaps;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Network;
import com.galneno.controls.statics.Strings;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.statics.RemoteFiles;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public class Product implements Serializable
{
    private static final long serialVersionUID = -874065628992682495L;

    /**
     * Drawable ids for ratings 0 to 10, filled lazily by FixRatingImages; a zero in slot 0 means
     * the tables have not been filled yet.
     */
    private static final int[] arr_rating_image_id_landscape = new int[11];
    private static final int[] arr_rating_image_id_portrait = new int[11];
    public static final String COMBO_DIVIDER = "^|^";

    public String id;
	public String oem;
	public String title;
	public String description;
	public String cost;
	public String price;
	public String price_old;
	public String price_last_30;
	public String price_crazy;
	public float float_price;
	public float float_price_old;
	public float float_cost;
	public String category;
	public String subcategory;
	public String availability;
	public String tag;
	public String url;
    public String link;
	public String fb_shares;
	public String developer;
    public int position;
	public String md5;
	public String super_code;
    public Link[] stickers;
    public String rating_image;
    public String rating_header;
    public String stock_description;
    public String combo_title;
    public int rating;
    public int quantity = 1;
    public int max_quantity = 99;
    public int wrap_quantity;
	public float wrap_price;
	public int discount_prc;
	public boolean isSuperCode;
	public boolean isPromo;
	public boolean isInNewsletter;
	public boolean isInCrazy;
	public boolean isSpecial;
	public boolean isVisible;
	public boolean isExhausted;
	public boolean hide_list_price;
	public boolean hide_list_button;
	public boolean hasWarranty;
	public boolean is_checked;
	public String[] images;
	public String[] images_big;
    public ArrayList<Product> relatives;
    public ArrayList<Review> reviews;
    public ArrayList<String[]> upper_tags;
    public ComboItem[] combo_items;


    public static int AVAIL_COLOR_EXHAUSTED;
    public static int AVAIL_COLOR_UNKNOWN;
    public static int AVAIL_COLOR_READY;
    public static int AVAIL_COLOR_1_2;
    public static int AVAIL_COLOR_2_3;
    public static int AVAIL_COLOR_4_7;
    public static int AVAIL_COLOR_8_15;
    public static int AVAIL_COLOR_15_30;

    public String FixLinkFromId()
    {
        // A null or empty id gives an empty link, never a URI without an id; the result is both
        // stored in link and returned.
        link = Strings.isEmptyOrNull(id) ? "" : "eshopgr://product/?id=" + id;
        return link;
    }

    public static void FixRatingImages()
    {
        // Slot 0 is the fill marker, so the lookups run only on the first call. If no rating_0
        // drawable exists, slot 0 stays 0 and the lookups repeat on every call.
        if (arr_rating_image_id_landscape[0] == 0)
        {
            for (int i = 0; i < arr_rating_image_id_landscape.length; i++)
            {
                arr_rating_image_id_landscape[i] = ApplicationClass.context.getResources().getIdentifier("rating_" + i, "drawable", ApplicationClass.context.getPackageName());
            }
            for (int i = 0; i < arr_rating_image_id_portrait.length; i++)
            {
                arr_rating_image_id_portrait[i] = ApplicationClass.context.getResources().getIdentifier("rating_p_" + i, "drawable", ApplicationClass.context.getPackageName());
            }
        }
    }

    public int GetRatingImageId()
    {
        FixRatingImages();
        // rating indexes the table directly, so it must be 0 to 10; any other value throws
        // ArrayIndexOutOfBoundsException.
        return Metrics.isPortrait ? arr_rating_image_id_portrait[rating] : arr_rating_image_id_landscape[rating];
    }

    public int GetRatingImageId_forList()
    {
        FixRatingImages();
        return arr_rating_image_id_landscape[rating];
    }

    public String GetMD5()
    {
        // Joins id, oem, title, category, subcategory and tag, each followed by '#', with nulls
        // turned into empty text. For example, id "12.34" with all other fields null hashes
        // "12.34######". The MD5 is stored in md5 and returned.
        StringBuilder builder = new StringBuilder();
        builder.append(Strings.NullToEmpty(id));
        builder.append("#");
        builder.append(Strings.NullToEmpty(oem));
        builder.append("#");
        builder.append(Strings.NullToEmpty(title));
        builder.append("#");
        builder.append(Strings.NullToEmpty(category));
        builder.append("#");
        builder.append(Strings.NullToEmpty(subcategory));
        builder.append("#");
        builder.append(Strings.NullToEmpty(tag));
        builder.append("#");

        md5 = Strings.MD5(builder.toString());

        return md5;
    }

    public String FixAvailabilityText(String text)
    {
        // A null stays null. The exhausted marker text also marks the product as exhausted and
        // overwrites price as a side effect. The long immediate-availability phrase is shortened,
        // and any other text is returned as it is.
        if (text == null)
            return null;

        try
        {
           if (text.equalsIgnoreCase("Αμεσα διαθέσιμο για online παραγγελία"))
               return "Αμεσα διαθέσιμο";
            else if (text.equalsIgnoreCase(DataManager.PRICE_EXHAUSTED_STRING))
           {
               price = DataManager.PRICE_EXHAUSTED_STRING;
               isExhausted = true;
               return text;
           }
            else
               return Strings.NullToEmpty(text);
        }
        catch (Exception e)
        {
            ErrorHandler.PrintError(e);
            return null;
        }
    }

    public void FixImagesFromId()
    {
        images = new String[] { GetImagePathFromId_Small() };
        images_big = new String[] { GetImagePathFromId_Large() };
    }

    public String GetImagePathFromId_Small()
    {
        // Null when id is empty. #TABLE# takes the part of id before the first dot, so id "12.345"
        // puts "12" in #TABLE# and "12.345" in #ID#.
        if (Strings.isEmptyOrNull(id))
            return null;
        else
            return RemoteFiles.PRODUCT_IMAGE_PATH.replace("#TABLE#", id.split("\\.")[0]).replace("#FOLDER#", DataManager.PRODUCT_IMAGE_FOLDER).replace("#ID#", id);
    }

    public String GetImagePathFromId_Large()
    {
        if (Strings.isEmptyOrNull(id))
            return null;
        else if (DataManager.LOW_MEMORY_DEVICE)
            return GetImagePathFromId_Small();
        else
            return RemoteFiles.PRODUCT_IMAGE_PATH_BIG.replace("#TABLE#", id.split("\\.")[0]).replace("#ID#", id);
    }

    public void SetImageForList()
    {
        if (Strings.isEmptyOrNull(id))
            return;

        // Same path as GetImagePathFromId_Small, but only images is replaced: images_big is left
        // as it was, and an empty id leaves images untouched.
        images = new String[]{RemoteFiles.PRODUCT_IMAGE_PATH.replace("#TABLE#", id.split("\\.")[0]).replace("#FOLDER#", DataManager.PRODUCT_IMAGE_FOLDER).replace("#ID#", id)};
    }

    public void FixFloatPrices()
    {
        float_price = DataManager.PriceToFloat(price);
        float_price_old = DataManager.PriceToFloat(price_old);
        // A discount already set is kept, and only 0 triggers the calculation. For example, price
        // 80 and old price 100 give round((1 - 0.8) * 100) = 20. If the price is 0 or the old
        // price is not above it, the discount is 0.
        if (discount_prc == 0)
            discount_prc = (float_price > 0 && float_price_old > float_price) ? Math.round((1f - float_price / float_price_old) * 100f) : 0;
    }

    public void CopyTitle()
    {
        if (DataManager.CopyToClipboard(title))
            Toast.makeText(ApplicationClass.context, R.string.item_title_copied, Toast.LENGTH_SHORT).show();
    }

    public void CopyId()
    {
        // Copies the id, followed by a space and the oem code when one is present.
        if (DataManager.CopyToClipboard(id + (Strings.isEmptyOrNull(oem) ? "" : " " + oem)))
            Toast.makeText(ApplicationClass.context, R.string.item_id_copied, Toast.LENGTH_SHORT).show();
    }

    public Bitmap GetBitmapNow()
    {
        try
        {
            // Only the first image is used. Without one, or on any exception, the result is null.
            if (images != null && images.length > 0 && !Strings.isEmptyOrNull(images[0]))
            {
                Bitmap bitmap = null;
                File file = LocalFiles.GetTempFileByUrl(images[0]);

                // A cached temp file is decoded first. If it is missing or cannot be decoded, the
                // image is downloaded over it and decoded again.
                if (file.exists())
                    bitmap = Bitmaps.getBitmapFromFile(file);

                if (bitmap != null)
                    return bitmap;

                // The download blocks the calling thread, so the main-thread network restriction
                // is lifted before it runs.
                Network.AllowNetworkOnMainThread();
                if (!Remote.DownloadFile_Simple(images[0], file))
                    return null;

                bitmap = Bitmaps.getBitmapFromFile(file);

                return bitmap;
            }
        }
        catch (Exception e)
        {
            ErrorHandler.PrintError(e);
        }

        return null;
    }

    /**
     * Caches a product cell's child views so each is looked up once. Each FindViews variant first
     * runs FindViews and then looks up its extra views.
     */
    public static class ViewHolder
    {
        public View viewCellBase;
        public ImageView viewImage;
        public ImageView viewRating;
        public TextView viewTitle;
        public TextView viewCategory;
        public TextView viewPriceOld;
        public TextView viewPrice;
        public TextView viewAddToBasket;
        public View viewRemove;
        public TextView viewPer;
        public TextView viewAvailability;
        public TextView viewQuantity;
        public View viewQuantityX;
        public TextView viewPriceLast30;

        public View viewSearchProductContainer;
        public View viewSearchCategoryContainer;
        public ImageView viewSearchCategoryImage;
        public TextView viewSearchCategoryTitle;
        public TextView viewSearchCategoryType;
        public TextView viewSearchCategoryView;

        public void FindViews(View base)
        {
            try {
                viewCellBase = base.findViewById(R.id.item_base);
                viewImage = (ImageView) base.findViewById(R.id.grid_item_product_image);
                viewRating = (ImageView) base.findViewById(R.id.grid_item_product_rating);
                viewTitle = (TextView) base.findViewById(R.id.grid_item_product_title);
                viewCategory = (TextView) base.findViewById(R.id.grid_item_product_category);
                viewAvailability = (TextView) base.findViewById(R.id.grid_item_product_availability);
                viewPriceLast30 = (TextView) base.findViewById(R.id.grid_item_product_price_last_30);
                viewPriceOld = (TextView) base.findViewById(R.id.grid_item_product_price_old);
                viewPrice = (TextView) base.findViewById(R.id.grid_item_product_price);
                viewPer = (TextView) base.findViewById(R.id.grid_item_product_id);
                viewAddToBasket = (TextView) base.findViewById(R.id.grid_item_product_add_to_basket);
                viewRemove = base.findViewById(R.id.grid_item_product_remove);

                // Stores the holder on the cell under the tag_viewholder key so that a recycled
                // cell can give it back. If any earlier lookup throws, the tag is never set and
                // later fields stay null.
                base.setTag(R.string.tag_viewholder, this);
            } catch (Exception e) {
                ErrorHandler.PrintError(e);
            }
        }

        public void FindViewsSearch(View base)
        {
            // The base views and tag are set up first, so they stay usable even if the
            // search-specific lookups fail.
            FindViews(base);
            try
            {
                viewSearchProductContainer = base.findViewById(R.id.item_product_container);
                viewSearchCategoryContainer = base.findViewById(R.id.item_category_container);
                viewSearchCategoryImage = (ImageView) base.findViewById(R.id.item_category_image);
                viewSearchCategoryTitle = (TextView) base.findViewById(R.id.item_category_title);
                viewSearchCategoryType = (TextView) base.findViewById(R.id.item_category_type);
                viewSearchCategoryView = (TextView) base.findViewById(R.id.item_category_view_more);
            }
            catch (Exception e)
            {
                ErrorHandler.PrintError(e);
            }
        }

        public void FindViewsWithQuantity(View base)
        {
            FindViews(base);
            try
            {
                viewQuantity = (TextView)base.findViewById(R.id.grid_item_product_quantity);
                viewQuantityX = base.findViewById(R.id.grid_item_product_quantity_x);
                // The visibility changes depend on FindViews having found the old-price view. In a
                // layout without the quantity views this throws, the error is logged, and the
                // remaining changes are skipped.
                viewPriceOld.setVisibility(View.INVISIBLE);
                viewQuantity.setVisibility(View.VISIBLE);
                viewQuantityX.setVisibility(View.VISIBLE);
            }
            catch (Exception e)
            {
                ErrorHandler.PrintError(e);
            }
        }

    }
}

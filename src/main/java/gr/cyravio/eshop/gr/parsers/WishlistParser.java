/*
 * Parses a wishlist response XML with Android SAX listeners into a list of products plus several
 * status strings. parseXML resets grid_items and totalCost, registers listeners for the result,
 * message and total children of data and for each products/product child, then runs the parse. It
 * returns a four-slot array: [0] is "0" on success or "1" for blank input or failure, [1] is the
 * result text, [2] the message text and [3] the total text. A product start creates the current
 * Product in a one-element array that the field listeners write into, and the product end appends
 * it. totalCost adds up the raw price values.
 */
package gr.cyravio.eshop.gr.parsers;

import android.sax.Element;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Strings;

import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.structures.Product;

import java.util.ArrayList;

import org.xml.sax.SAXException;

public class WishlistParser {

    /**
     * A new list is created on each parseXML call, so a reference taken from an earlier call is
     * not changed.
     */
    public ArrayList<Product> grid_items = new ArrayList<>();
    public float totalCost = 0;

    public String[] parseXML( String xml ) {

        // Slots 1 to 3 stay null when their tags are missing.
        String[] result = new String[]{ null, null, null, null};
        grid_items = new ArrayList<>();
        totalCost = 0;

        if( Strings.NullToEmpty(xml).trim().equals("") ) {
            Log.e("PARSER", "EMPTY XML - WISHLIST");
            result[0] = "1";
            return result;
        } //end if

        // The one-element array lets the lambdas replace the current product, which an effectively
        // final local would not allow.
        final Product[] cur_product = new Product[1];

        RootElement root = new RootElement("data");

        Element message = root.getChild("message");
        Element total = root.getChild("total");
        Element result_tag = root.getChild("result");

        Element products = root.getChild("products");
        Element product = products.getChild("product");

        Element id = product.getChild("id");
        Element title = product.getChild("ptitle");
        Element developer = product.getChild("developer");
        Element category = product.getChild("category");
        Element subcategory = product.getChild("subcat2");
        Element image_url = product.getChild("image");
        Element price = product.getChild("price");
        Element price_old = product.getChild("price_old");
        Element price_last_30 = product.getChild("price30");
        Element availability = product.getChild("avail");
        Element link = product.getChild("link");
        Element rating = product.getChild("rating_number");
        Element max_quantity = product.getChild("max_quantity");

        result_tag.setEndTextElementListener( body -> result[1] = Strings.NullToEmpty(body) );
        message.setEndTextElementListener( body -> result[2] = Strings.NullToEmpty(body) );
        // total keeps null for empty text, while result and message are stored as empty strings.
        total.setEndTextElementListener( body -> result[3] = Strings.EmptyToNull(body) );

        // Prices are adjusted after all child fields of the product have fired, just before it is
        // appended.
        product.setEndElementListener(() -> {
            if( cur_product[0] != null ) {
                cur_product[0].FixFloatPrices();
                grid_items.add(cur_product[0]);
            } //end if
        });

        product.setStartElementListener( attr -> cur_product[0] = new Product() );

        id.setEndTextElementListener( body -> cur_product[0].id = Strings.EmptyToNull(body) );

        title.setEndTextElementListener( body -> cur_product[0].title = Strings.EmptyToNull(body) );

        category.setEndTextElementListener( body -> cur_product[0].category = Strings.EmptyToNull(body) );

        developer.setEndTextElementListener( body -> cur_product[0].developer = Strings.EmptyToNull(body) );

        subcategory.setEndTextElementListener( body -> cur_product[0].subcategory = Strings.EmptyToNull(body) );

        availability.setEndTextElementListener( body -> cur_product[0].availability = cur_product[0].FixAvailabilityText( Strings.EmptyToNull(body) ));

        link.setEndTextElementListener( body -> cur_product[0].link = Strings.EmptyToNull(body) );

        // An empty image tag falls back to SetImageForList. Products with no image tag at all get
        // the same fallback after parsing.
        image_url.setEndTextElementListener( body -> {
            if( !Strings.isEmptyOrNull(body) )
                cur_product[0].images = new String[]{ body };
            else cur_product[0].SetImageForList();
        });

        // The raw text is added before fixPrice runs. For example, prices "10.5" and "4" give a
        // totalCost of 14.5. Unparsable text is left out of the total but is still passed to
        // fixPrice.
        price.setEndTextElementListener( body -> {
            if( !Strings.isEmptyOrNull(body) )
                try { totalCost += Float.parseFloat(body); } catch (Exception ignored) { }
            cur_product[0].price = DataManager.fixPrice(body, true);
        });

        price_old.setEndTextElementListener( body -> cur_product[0].price_old = DataManager.fixPrice(body, false));

        price_last_30.setEndTextElementListener( body -> cur_product[0].price_last_30 = DataManager.fixPrice(body, false));

        // A rating or max_quantity that is not numeric leaves the Product default.
        rating.setEndTextElementListener( body -> { try { cur_product[0].rating = Integer.parseInt(body); } catch (Exception ignored) { } });

        max_quantity.setEndTextElementListener(body -> { try { cur_product[0].max_quantity = Integer.parseInt(body); } catch (Exception ignored) { } });

        try {
            Xml.parse( xml, root.getContentHandler() );
            // This loop covers products whose image listener never fired because they had no image
            // tag.
            for (int i = 0, len = grid_items.size(); i < len; i++)
                if( grid_items.get(i).images == null || grid_items.get(i).images.length <= 0 )
                    grid_items.get(i).SetImageForList();
            result[0] = "0";
            return result;
        } //end try
        catch (Exception ex) {

            ErrorHandler.PrintError(ex);

            // Only SAX errors, such as malformed XML, are reported together with the raw XML.
            // Other exceptions are only printed.
            if( ex instanceof SAXException ) {
                ErrorHandler.PostError(ex, xml);
                com.galneno.controls.statics.Log.e("XML", "WISHLIST XML: " + xml);
            } //end if

            // Products parsed before the failure stay in grid_items, and their prices stay in
            // totalCost.
            result[0] = "1";
            return result;

        } //end catch

    } //end parseXML

}

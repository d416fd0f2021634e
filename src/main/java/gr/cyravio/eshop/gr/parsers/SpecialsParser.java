/*
 * Reads a single special-offer product from a fixed cached XML file inside the constructor. The
 * product, banner URL and time_left value are exposed as public fields. Each value comes from the
 * first element with its tag anywhere in the document and is read in its own try, so a missing tag
 * leaves a default. result becomes true once the file has been parsed. On a parse failure the file
 * contents are reported and logged, and the file is deleted.
 */
package gr.cyravio.eshop.gr.parsers;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Log;

import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.structures.Product;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SpecialsParser {

    public boolean result = false;
    /**
     * parsed_product is created before parsing begins, so after a failed parse it is an empty
     * Product rather than null.
     */
    public Product parsed_product = null;
    public String banner_url;
    /**
     * time_left stays 0 when the timeleft tag is missing or not a valid long.
     */
    public long time_left = 0;

    public SpecialsParser() {

        File specials_file = new File(LocalFiles.CacheDirectory + "eshop_specials.xml");

        try  {

            parsed_product = new Product();
            
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // A missing or malformed file throws here and goes straight to the cleanup in the
            // catch.
            Document doc = builder.parse(specials_file);
            Element root = doc.getDocumentElement();

            try {
                // Because the search runs from the root, the first id element anywhere in the
                // document is used.
                parsed_product.id = root.getElementsByTagName("id").item(0).getChildNodes().item(0).getNodeValue();
            } //end try
            catch(Exception ex) { }

            try {
                parsed_product.oem = root.getElementsByTagName("oem").item(0).getChildNodes().item(0).getNodeValue();
            } //end try
            catch(Exception ex) { }

            try {
                parsed_product.title = root.getElementsByTagName("title").item(0).getChildNodes().item(0).getNodeValue();
            } //end try
            catch(Exception ex) { }

            try {
                parsed_product.developer = root.getElementsByTagName("developer").item(0).getChildNodes().item(0).getNodeValue();
            } //end try
            catch(Exception ex) { }

            try {
                parsed_product.category = root.getElementsByTagName("category").item(0).getChildNodes().item(0).getNodeValue();
            } //end try
            catch(Exception ex) { }

            try {
                parsed_product.subcategory = root.getElementsByTagName("subcat2").item(0).getChildNodes().item(0).getNodeValue();
            } //end try
            catch(Exception ex) { }

            try {
                parsed_product.price = DataManager.fixPrice(root.getElementsByTagName("price").item(0).getChildNodes().item(0).getNodeValue(), true);
            } //end try
            catch(Exception ex) { }

            try {
                parsed_product.price_old = DataManager.fixPrice(root.getElementsByTagName("price_old").item(0).getChildNodes().item(0).getNodeValue(), false);
            } //end try
            catch(Exception ex) { }

            try {
                parsed_product.price_last_30 = DataManager.fixPrice(root.getElementsByTagName("price30").item(0).getChildNodes().item(0).getNodeValue(), false);
            } //end try
            catch(Exception ex) { }

            try {
                time_left = Long.parseLong(root.getElementsByTagName("timeleft").item(0).getChildNodes().item(0).getNodeValue());
            } //end try
            catch(Exception ex) { }

            try {
                parsed_product.description = root.getElementsByTagName("descr1").item(0).getChildNodes().item(0).getNodeValue();
            } //end try
            catch(Exception ex) { }

            try {
                // images holds imageproduct first, then imagebig. If either tag is missing, the
                // whole assignment is skipped.
                parsed_product.images = new String[]{
                        root.getElementsByTagName("imageproduct").item(0).getChildNodes().item(0).getNodeValue() ,
                        root.getElementsByTagName("imagebig").item(0).getChildNodes().item(0).getNodeValue()
                };
            } //end try
            catch(Exception ex) { }

            try {
                parsed_product.max_quantity = Integer.parseInt(root.getElementsByTagName("max_quantity").item(0).getChildNodes().item(0).getNodeValue());
            } //end try
            catch(Exception ex) { }

            try {

                // On low-memory devices images_big shares the two-entry images array. Otherwise it
                // holds only imagebig. If that tag is missing, images_big stays unset.
                if (DataManager.LOW_MEMORY_DEVICE)
                    parsed_product.images_big = parsed_product.images;

                else parsed_product.images_big = new String[]{
                        root.getElementsByTagName("imagebig").item(0).getChildNodes().item(0).getNodeValue()
                };

            } //end try
            catch(Exception ex) { }

            // Prices are adjusted here, after all three price fields have been read.
            parsed_product.FixFloatPrices();

            try {
                // banner_url is set explicitly to null when the tag is missing.
                banner_url = root.getElementsByTagName("banner_url").item(0).getChildNodes().item(0).getNodeValue();
            } catch (Exception ex) {
                banner_url = null;
            }

            result = true;

        } //end try
        catch(Exception ex) {
            // The file is read twice, once for the error report and once for the log, and both
            // happen before the delete. Deleting it keeps the same contents from being parsed
            // again.
            ErrorHandler.PostError(ex, "SPECIALS PARSER\n" + LocalFiles.ReadFileContents(specials_file));
            Log.e("XML", "SPECIALS XML: " + LocalFiles.ReadFileContents(specials_file));
            specials_file.delete();
        } //end catch

    } //end constructor

}

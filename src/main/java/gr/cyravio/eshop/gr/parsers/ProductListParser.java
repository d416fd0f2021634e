/*
 * Parses a product-list XML document with DOM into a caller-supplied list of Product objects and
 * reports the outcome through public fields. Every constructor funnels into Parse. Parse clears
 * the list, reads the optional typeid, pagetitle and last_page values, and then builds one Product
 * per item element. Each item field is read in its own try, so a missing tag leaves only that
 * field at its default. Finally last_page is taken from the document's flag or, when there is no
 * flag, worked out from whether the list went over the page limit. Callers check result and error
 * after construction.
 */
package gr.cyravio.eshop.gr.parsers;

import android.os.Bundle;

import com.galneno.controls.statics.Strings;

import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.structures.Product;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProductListParser {

    /**
     * result becomes true only when Parse reaches its end. Otherwise error holds the exception, or
     * the missing-bundle exception from the Bundle constructor.
     */
    public boolean result;
    public Exception error;

    public boolean last_page;
    /**
     * has_filters is true only when the first typeid text is exactly "1".
     */
    public boolean has_filters;

    public String page_title;

    public ProductListParser(ArrayList<Product> products, Bundle data) {
        if( data != null ) {
            // A page_limit of 0, the default, turns off the limit check in Parse.
            String xml_string = data.getString("xml_string", null);
            String xml_file_name = data.getString("xml_file", null);
            // An empty path gives a null file. If xml_string is empty as well, the parse throws
            // and the exception ends up in error.
            File xml_file = Strings.isEmptyOrNull(xml_file_name) ? null : new File(xml_file_name);
            int limit = data.getInt("page_limit", 0);
            Parse(products, xml_string, xml_file, limit);
        } //end if
        else error = new Exception("No bundle passed");
    }

    public ProductListParser(ArrayList<Product> products, File xml_file, int page_limit) {
        Parse(products, null, xml_file, page_limit);
    } //end constructor

    /**
     * When both a string and a file are given, Parse uses the string.
     */
    public ProductListParser(ArrayList<Product> products, String xml_string, File xml_file, int page_limit) {
        Parse(products, xml_string, xml_file, page_limit);
    } //end constructor

    public ProductListParser(ArrayList<Product> products, String xml) {
        Parse(products, xml, null, 0);
    } //end constructor

    public ProductListParser(ArrayList<Product> products, String xml, int page_limit) {
        Parse(products, xml, null, page_limit);
    } //end constructor

    public ProductListParser(ArrayList<Product> products, File xml) {
        Parse(products, null, xml, 0);
    } //end constructor

    private void Parse(ArrayList<Product> products, String xml_string, File xml_file, int page_limit) {
        try {
            // The list is cleared first so that it only holds items from this document.
            products.clear();

            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = Strings.isEmptyOrNull(xml_string) ? builder.parse(xml_file) : builder.parse(Strings.StringToInputSource(xml_string));
            Element root = doc.getDocumentElement();

            try {
                // The pattern takes the first element with the tag anywhere below the root, then
                // the value of its first child node. A missing or empty tag throws on a null item,
                // and the catch leaves the field unchanged.
                String filters = root.getElementsByTagName("typeid").item(0).getChildNodes().item(0).getNodeValue();
                has_filters = filters.equals("1");
            } //end try
            catch(Exception ex) { }

            try {
                page_title = root.getElementsByTagName("pagetitle").item(0).getChildNodes().item(0).getNodeValue();
            } //end try
            catch(Exception ex) { }

            // pagination is boxed so that null means there was no last_page tag, which is
            // different from a tag with text "0".
            Boolean pagination = null;
            try {
                pagination = root.getElementsByTagName("last_page").item(0).getChildNodes().item(0).getNodeValue().equals("1");
            } //end try
            catch(Exception ex) { }

            // Every descendant named item is returned, in document order.
            NodeList nodes = root.getElementsByTagName("item");
            if( nodes != null && nodes.getLength() > 0 ) {

                for(int i = 0; i < nodes.getLength(); i++) {

                    Node node = nodes.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE ) {

                        Element element = (Element) node;
                        Product new_product = new Product();

                        try {
                            // A tag that is missing or empty makes item(0) null. The resulting
                            // exception is swallowed, so only this field stays unset.
                            new_product.id = element.getElementsByTagName("id").item(0).getChildNodes().item(0).getNodeValue();
                        } //end try
                        catch(Exception ex) { }

                        try {
                            new_product.oem = element.getElementsByTagName("oem").item(0).getChildNodes().item(0).getNodeValue();
                        } //end try
                        catch(Exception ex) { }

                        try {
                            new_product.title = element.getElementsByTagName("title").item(0).getChildNodes().item(0).getNodeValue();
                        } //end try
                        catch(Exception ex) { }

                        try {
                            new_product.developer = element.getElementsByTagName("developer").item(0).getChildNodes().item(0).getNodeValue();
                        } //end try
                        catch(Exception ex) { }

                        try {
                            new_product.category = element.getElementsByTagName("category").item(0).getChildNodes().item(0).getNodeValue();
                        } //end try
                        catch(Exception ex) { }

                        try {
                            new_product.subcategory = element.getElementsByTagName("subcat2").item(0).getChildNodes().item(0).getNodeValue();
                        } //end try
                        catch(Exception ex) { }

                        try {
                            // The current price goes through fixPrice with true, while the old and
                            // 30-day prices use false.
                            new_product.price = DataManager.fixPrice(element.getElementsByTagName("price").item(0).getChildNodes().item(0).getNodeValue(), true);
                        } //end try
                        catch(Exception ex) { }

                        try {
                            new_product.price_old = DataManager.fixPrice(element.getElementsByTagName("price_old").item(0).getChildNodes().item(0).getNodeValue(), false);
                        } //end try
                        catch(Exception ex) { }

                        try {
                            new_product.price_last_30 = DataManager.fixPrice(element.getElementsByTagName("price30").item(0).getChildNodes().item(0).getNodeValue(), false);
                        } //end try
                        catch(Exception ex) { }

                        try {
                            new_product.availability = new_product.FixAvailabilityText(element.getElementsByTagName("avail").item(0).getChildNodes().item(0).getNodeValue());
                        } //end try
                        catch (Exception ex) { }

                        try {
                            // A rating that is not numeric leaves the Product's default in place.
                            new_product.rating = Integer.parseInt(element.getElementsByTagName("rating_number").item(0).getChildNodes().item(0).getNodeValue());
                        } //end try
                        catch(Exception ex) { }

                        try {
                            new_product.max_quantity = Integer.parseInt(element.getElementsByTagName("max_quantity").item(0).getChildNodes().item(0).getNodeValue());
                        } //end try
                        catch(Exception ex) { }

                        try {
                            new_product.link = element.getElementsByTagName("link").item(0).getChildNodes().item(0).getNodeValue();
                        } //end try
                        catch(Exception ex) { }

                        try {
                            new_product.super_code = element.getElementsByTagName("supercode").item(0).getChildNodes().item(0).getNodeValue();
                        } //end try
                        catch(Exception ex) { }

                        try {
                            // An empty image tag gives a null child and falls back to
                            // SetImageForList. A missing image tag throws before that fallback, so
                            // images stays unset.
                            Node image_text = element.getElementsByTagName("image").item(0).getChildNodes().item(0);
                            String main_image = image_text == null ? null : image_text.getNodeValue();
                            if( !Strings.isEmptyOrNull(main_image) )
                                new_product.images = new String[]{ main_image };
                            else new_product.SetImageForList();
                        } //end try
                        catch(Exception ex) { }

                        // For example, id "42" with supercode "42" gives true. With the supercode
                        // missing, NullToEmpty gives "", which does not equal "42", so the result
                        // is false.
                        new_product.isSuperCode = !Strings.isEmptyOrNull(new_product.id) && ( new_product.id.equals("1") || new_product.id.equals(Strings.NullToEmpty(new_product.super_code)) );

                        // This call runs after all three price fields have been set.
                        new_product.FixFloatPrices();

                        if( products == null )
                            throw new Exception("Products collection is null");
                        else products.add(new_product);

                    } //end if
                } //end for

            } //end if

            // An explicit last_page flag takes priority. Otherwise, with limit 20 and 21 parsed
            // items, the 21st is removed and last_page is false. With 20 items, or a limit of 0,
            // last_page is true.
            if( products == null )
                throw new Exception("Products collection is null");
            else if( pagination != null )
                last_page = pagination;
            else if( page_limit > 0 && products.size() >= page_limit + 1 ) {
                products.remove( products.size() - 1 );
                last_page = false;
            } //end else
            else last_page = true;

            // Any exception before this line leaves result false.
            result = true;

        } //end try
        catch(Exception ex) {
            // Fields already set before the failure, such as page_title or added products, keep
            // their values.
            error = ex;
            result = false;
        } //end catch
    } //end Parse

}

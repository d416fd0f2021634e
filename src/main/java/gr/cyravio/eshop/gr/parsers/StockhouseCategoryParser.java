/*
 * Converts a catalogue XML file into categories built from runs of subcategory elements, then
 * writes a serialized copy of the result to a second file. Each subcategory element becomes a
 * Subcategory. Consecutive elements with the same hn value are grouped into one Category, whose id
 * and title are that value and whose image is the first member's hp value. Its subtitle is a
 * comma-separated list of the member titles. The caller's list is cleared and refilled. On a parse
 * failure both files are deleted and false is returned.
 */
package gr.cyravio.eshop.gr.parsers;

import android.util.Log;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Serializer;
import com.galneno.controls.statics.Strings;

import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.structures.Category;
import gr.cyravio.eshop.gr.structures.Subcategory;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StockhouseCategoryParser {

    /**
     * xmlFile must not be null. true is returned once parsing succeeds, even if writing the
     * serialized copy fails.
     */
    public boolean parseXML( File xmlFile, ArrayList<Category> categories ) {

        if( !xmlFile.exists() ) {
            Log.e("STOCKHOUSE PARSER", "EMPTY XML - stockhouse catalogue");
            return false;
        } //end if

        // This file, obtained from DataManager.SetSerialFile, receives the serialized categories.
        File xmlFileSerialized = DataManager.SetSerialFile(xmlFile);

        try {

            // The list is cleared before parsing, so a document that fails to parse leaves it
            // empty.
            categories.clear();

            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = builder.parse(xmlFile);
            Element root = doc.getDocumentElement();

            // Every descendant named subcategory is returned, in document order.
            NodeList list = root.getElementsByTagName("subcategory"); //hp (group image), hn (group title)
            if( list != null && list.getLength() > 0 ) {

                Element element;
                Node categoryNode;

                Subcategory curSubcat;
                Category curCat = null;

                for (int i = 0; i < list.getLength(); i++) {

                    categoryNode = list.item(i);
                    if (categoryNode.getNodeType() != Node.ELEMENT_NODE)
                        continue;

                    element = (Element) categoryNode;
                    curSubcat = new Subcategory();

                    try {
                        curSubcat.id = element.getElementsByTagName("linkid").item(0).getChildNodes().item(0).getNodeValue();
                    } catch (Exception ex) {
                    }

                    try {
                        curSubcat.title = Strings.CapitalizeFirstLetter(element.getElementsByTagName("subcatname").item(0).getChildNodes().item(0).getNodeValue());
                    } catch (Exception ex) {
                    }

                    try {
                        curSubcat.image = element.getElementsByTagName("subcatimg").item(0).getChildNodes().item(0).getNodeValue();
                    } catch (Exception ex) {
                    }

                    try {
                        curSubcat.link = element.getElementsByTagName("link").item(0).getChildNodes().item(0).getNodeValue();
                    } catch (Exception ex) {
                    }

                    try {
                        // The hn text is used as the grouping key. A missing hn counts as "", so
                        // consecutive entries without hn share one category.
                        curSubcat.group_id = element.getElementsByTagName("hn").item(0).getChildNodes().item(0).getNodeValue();
                    } //end try
                    catch (Exception ex) {
                    } //end catch

                    try {
                        curSubcat.group_image = element.getElementsByTagName("hp").item(0).getChildNodes().item(0).getNodeValue();
                    } //end try
                    catch (Exception ex) {
                    } //end catch

                    // a new group starts whenever the group id changes
                    if (curCat == null || !Strings.IsEqual(curCat.id, Strings.NullToEmpty(curSubcat.group_id))) {
                        // Only adjacent runs are merged. For example, hn values A, A, B, A produce
                        // three categories: A with two members, B with one, and A with one.
                        if( curCat != null )
                            categories.add( curCat );
                        curCat = new Category();
                        curCat.id = Strings.NullToEmpty(curSubcat.group_id);
                        // Only the first member of a run supplies the category image.
                        curCat.image = Strings.NullToEmpty(curSubcat.group_image);
                        curCat.title = Strings.NullToEmpty(curSubcat.group_id);
                        curCat.subtitle = "";
                    } //end if

                    curCat.subcategories.add(curSubcat);
                    // For example, titles "Mice" and "Keyboards" give "Mice, Keyboards". A missing
                    // title still adds a separator, giving "Mice, ".
                    curCat.subtitle += (curCat.subtitle.length() > 0 ? ", " : "") + Strings.NullToEmpty(curSubcat.title);

                } //end for

                // A category is added only when the key changes, so the last run must be added
                // here.
                if( curCat != null )
                    categories.add( curCat );

            } //end if

            // A failed write is only printed, and the method still returns true.
            try {
                LocalFiles.WriteStringToFile( xmlFileSerialized, Serializer.ObjectToString(categories) );
            } //end try
            catch(Exception ex) {
                ErrorHandler.PrintError(ex);
            } //end catch
            
            return true;

        } //end try
        catch (Exception ex) {
            ErrorHandler.PrintError(ex);
            // Both files are removed so that a broken catalogue is not read again.
            xmlFile.delete();
            xmlFileSerialized.delete();
        } //end catch
        
        return false;
    } //end parseXML

}

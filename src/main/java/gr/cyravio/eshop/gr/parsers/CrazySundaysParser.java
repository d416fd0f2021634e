package gr.cyravio.eshop.gr.parsers;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Serializer;
import com.galneno.controls.statics.Strings;

import gr.cyravio.eshop.gr.structures.Product;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Parses the crazy-Sunday deals. All work happens in the constructor, as in SpecialsParser. The
 * items use the product-list vocabulary; grid_items slot 0 is the banner (null) and the deals
 * follow. The map {"grid_items", "banner_url"} is written to the serial file, which
 * CrazySundaysFragment reads back. A failure reports the file and deletes it.
 */
public class CrazySundaysParser {

    public boolean result = false;
    public ArrayList<Product> grid_items = null;
    public String banner_url = null;

    public CrazySundaysParser(File xml_file, File serial_file, String target) {
        try {
            ArrayList<Product> products = new ArrayList<>();
            ProductListParser parser = new ProductListParser(products, xml_file);
            if (!parser.result)
                throw parser.error;

            try {
                banner_url = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml_file).getDocumentElement()
                        .getElementsByTagName("banner_url").item(0).getChildNodes().item(0).getNodeValue();
            } catch (Exception ex) { }

            grid_items = new ArrayList<>();
            grid_items.add(null);
            grid_items.addAll(products);

            Map<String, Object> storeMap = new HashMap<>();
            storeMap.put("grid_items", grid_items);
            storeMap.put("banner_url", banner_url);
            LocalFiles.WriteStringToFile(serial_file, Strings.NullToEmpty(Serializer.ObjectToString(storeMap)));

            result = true;
        } catch (Exception ex) {
            ErrorHandler.PostError(ex, "CRAZY SUNDAYS PARSER\n" + LocalFiles.ReadFileContents(xml_file));
            xml_file.delete();
        }
    }
}

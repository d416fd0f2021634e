package gr.cyravio.eshop.gr.structures;

import android.view.View;
import android.widget.TextView;

import com.galneno.controls.statics.ErrorHandler;
import com.huawei.hms.maps.model.LatLng;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.Serializable;

/**
 * One pick-up point, read from a KML Placemark of eshoppoints.php. The KML point gives
 * "lng,lat[,alt]"; coords keeps "lat,lng" (null when the placemark has none), so it can go into a
 * geo URI as it is. The other fields come from plain children or ExtendedData entries of the same name.
 */
public class Point implements Serializable
{
    private static final long serialVersionUID = 4735608853310262841L;

    public String name;
    public String description;
    public String address;
    public String tk;
    public String phone;
    public String fax;
    public String email;
    public String contact;
    public String hours;
    public String coords;
    public double distance;

    public Point(Element placemark) {
        try
        {
            name = GetValue(placemark, "name");
            description = GetValue(placemark, "description");
            address = GetValue(placemark, "address");
            tk = GetValue(placemark, "tk");
            phone = GetValue(placemark, "phoneNumber");
            fax = GetValue(placemark, "fax");
            email = GetValue(placemark, "email");
            contact = GetValue(placemark, "contact");
            hours = GetValue(placemark, "hours");

            String coordinates = GetValue(placemark, "coordinates");
            if (coordinates != null) {
                String[] parts = coordinates.split(",");
                coords = Double.parseDouble(parts[1].trim()) + "," + Double.parseDouble(parts[0].trim());
            }
        }
        catch (Exception e)
        {
            coords = null;
            ErrorHandler.PrintError(e);
        }
    }

    /**
     * The text of the first child element with this name, or of the ExtendedData Data entry whose
     * name attribute matches; null when neither exists.
     */
    private static String GetValue(Element placemark, String tag) {
        NodeList list = placemark.getElementsByTagName(tag);
        if (list.getLength() > 0)
            return list.item(0).getTextContent().trim();

        NodeList data = placemark.getElementsByTagName("Data");
        for (int i = 0; i < data.getLength(); i++) {
            Element entry = (Element) data.item(i);
            if (tag.equals(entry.getAttribute("name")))
                return entry.getTextContent().trim();
        }
        return null;
    }

    public LatLng toLatLng() {
        String[] parts = coords.split(",");
        return new LatLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
    }

    public static class ViewHolder
    {
        public TextView viewDistance;
        public TextView viewName;
        public TextView viewAddress;
        public TextView viewPhone;
        public TextView viewHours;
        public View viewLeftButton;
        public View viewRightButton;
    }
}

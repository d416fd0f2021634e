/*
 * Serializable group of OrderOption choices plus field settings (type, text type, default, action,
 * button title, required flag, number and length limits); Order.AddParametersFromOptions sends its
 * selected values under the key held in value.
 */
package gr.cyravio.eshop.gr.structures;

import java.io.Serializable;
import java.util.ArrayList;

public class OrderOptionGroup implements Serializable
{
    private static final long serialVersionUID = -5669294848069242540L;

    public String title;
    public String subtitle;
    public String type;
    public String id;         // id for the field
    public String unique_id;
    public String value;
    public String text_type;
    public String default_value;
    public String action;
    public String button_title;
    public boolean required;
    public int min_number;
    public int max_number;
    public int max_length;

    // options contained
    public ArrayList<OrderOption> options = new ArrayList<>();
}

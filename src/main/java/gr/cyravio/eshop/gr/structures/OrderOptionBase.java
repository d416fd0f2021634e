/*
 * Serializable option entry pairing a display text with an integer value and owning a list of
 * OrderOptionGroup that starts empty; the two-argument constructor sets text and value only.
 */
package gr.cyravio.eshop.gr.structures;

import java.io.Serializable;
import java.util.ArrayList;

public class OrderOptionBase implements Serializable
{
    private static final long serialVersionUID = -5117641153440383620L;

    public String text;
    public int value;

    public ArrayList<OrderOptionGroup> option_groups = new ArrayList<>();

    public boolean parse_selected;


    public OrderOptionBase() {}
    public OrderOptionBase(String _text, int _value)
    {
        text = _text;
        value = _value;
    }
}

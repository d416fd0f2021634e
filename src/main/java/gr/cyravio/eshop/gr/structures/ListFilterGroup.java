/*
 * Serializable named group of ListFilter entries that can count how many of its filters are
 * checked, caching the count in a public field.
 */
package gr.cyravio.eshop.gr.structures;

import java.io.Serializable;
import java.util.ArrayList;

public class ListFilterGroup implements Serializable
{
    private static final long serialVersionUID = 8372521276602257307L;

    public String key;
    public String title;
    public ArrayList<ListFilter> filters;
    /**
     * Stays -1 until CountCheckedItems first runs.
     */
    public int checked_items = -1;


    public int CountCheckedItems()
    {
        checked_items = 0;
        if (filters != null)
            for (ListFilter filter : filters)
                if (filter != null && filter.isChecked)
                    checked_items++;

        return checked_items;
    }
}

/*
 * Serializable selectable filter entry: a key, a display title and whether it is checked.
 */
package gr.cyravio.eshop.gr.structures;

import java.io.Serializable;

public class ListFilter implements Serializable
{
    private static final long serialVersionUID = 8775495189832003081L;

    public String key;
    public String title;
    public boolean isChecked = false;
}

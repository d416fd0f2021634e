/*
 * Serializable record that pairs a category id and an optional title with an enabled flag; the
 * two-argument constructor leaves title null.
 */
package gr.cyravio.eshop.gr.structures;

import java.io.Serializable;

public class PushCategory implements Serializable
{
    private static final long serialVersionUID = -3947174651663499433L;
    public String id;
    public String title;
    public boolean enabled;

    public PushCategory(String id, boolean enabled)
    {
        this.id = id;
        this.enabled = enabled;
    }


    public PushCategory(String id, String title, boolean enabled)
    {
        this.id = id;
        this.title = title;
        this.enabled = enabled;
    }

    public PushCategory()
    {
    }
}

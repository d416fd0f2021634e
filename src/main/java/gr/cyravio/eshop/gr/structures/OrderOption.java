/*
 * Serializable single choice inside an option group: id, title, submitted value and selected flag.
 */
package gr.cyravio.eshop.gr.structures;

import java.io.Serializable;

public class OrderOption implements Serializable
{
    private static final long serialVersionUID = 4189628176500198413L;

    public String id;
    public String title;
    public String value;
    public boolean selected;
}

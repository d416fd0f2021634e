/*
 * Serializable newsletter section with display settings, a link, header and item visibility flags,
 * and a list of NewsletterTile entries that starts empty, not null.
 */
package gr.cyravio.eshop.gr.structures;

import java.io.Serializable;
import java.util.ArrayList;

public class NewsletterCategory implements Serializable
{
    private static final long serialVersionUID = -7740125453646735339L;

    public int index;
    public int height;
    public String text;
    public String image;
    public String background_color;
    public String link;
    public boolean visible_header;
    public boolean visible_items;
    public ArrayList<NewsletterTile> tiles = new ArrayList<>();
}

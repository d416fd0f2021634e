/*
 * Serializable newsletter tile: a width, top and bottom images with their heights, an id, a link
 * and a list string.
 */
package gr.cyravio.eshop.gr.structures;

import java.io.Serializable;

public class NewsletterTile implements Serializable
{
    private static final long serialVersionUID = -4342907606383700128L;

    public int width;
    public int top_height;
    public int bottom_height;
    public String id;
    public String top_image;
    public String bottom_image;
    public String link;
    public String list;
}

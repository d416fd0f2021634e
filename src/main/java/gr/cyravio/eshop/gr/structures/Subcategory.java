/*
 * Serializable data for one subcategory entry, with its group, image and link, plus a ViewHolder
 * that caches its cell's image and title views.
 */
package gr.cyravio.eshop.gr.structures;

import android.widget.ImageView;
import android.widget.TextView;

import java.io.Serializable;

public class Subcategory implements Serializable
{
	private static final long serialVersionUID = -5325824427303925202L;

	public String id;
	public String title;
	public String image;
    public String group_id;
    public String group_image;
    public String link;
	public int index;
    public boolean hasFilters;
	
	public static class ViewHolder
	{
		public ImageView viewImage;
		public TextView viewTitle;
	}
}

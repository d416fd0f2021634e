/*
 * Serializable category record with optional subcategories, plus a ViewHolder for the views of its
 * list row.
 */
package gr.cyravio.eshop.gr.structures;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;

public class Category implements Serializable {

	private static final long serialVersionUID = 8086560992369624604L;
	public String id, title, subtitle, image, link, subcategory_id;
	public int image_resource, index;
	/**
	 * Starts as an empty list, so callers can iterate it without a null check unless it is
	 * reassigned.
	 */
	public ArrayList<Subcategory> subcategories = new ArrayList<>();

	public static class ViewHolder {
		public ImageView viewImage;
		public TextView viewTitle;
		public TextView viewSubtitle;
		public View viewDivider;
	}

	/**
	 * Uses the id as the title as well, so the category shows its id until title is replaced.
	 */
	public Category(String id, String image) {
		this.id = id;
		this.title = id;
		this.image = image;
	}

	public Category() {
	}
}

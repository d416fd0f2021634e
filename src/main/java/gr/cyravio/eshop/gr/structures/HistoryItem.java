/*
 * Serializable record of one visited entry: its id, title, tag and link.
 */
package gr.cyravio.eshop.gr.structures;

import com.galneno.controls.statics.Strings;

import java.io.Serializable;

public class HistoryItem implements Serializable {

	private static final long serialVersionUID = 4741380779606601553L;
	
	public String id;
	public String title;
	public String tag;
	public String link;

	public HistoryItem(String id, String title, String tag, String link) {
		this.id = id;
		this.title = title;
		this.tag = tag;
		this.link = link;
	}
	
	/**
	 * Valid only when all four fields are non-empty; null or an empty string in any one makes it
	 * invalid.
	 */
	public boolean is_valid() {
		return !Strings.isEmptyOrNull(id) && !Strings.isEmptyOrNull(title) && !Strings.isEmptyOrNull(tag) && !Strings.isEmptyOrNull(link);
	}
}

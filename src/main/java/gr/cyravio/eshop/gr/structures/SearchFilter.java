/*
 * A filter option with a title and a checked state, plus a comparator that sorts filters by title
 * ignoring case; a null title makes the comparator throw.
 */
package gr.cyravio.eshop.gr.structures;

import java.io.Serializable;
import java.util.Comparator;

public class SearchFilter implements Serializable
{
	private static final long serialVersionUID = 192665365901390270L;
	public static final Comparator<SearchFilter> comparator_by_title = (first, second) -> first.title.compareToIgnoreCase(second.title);

	public String title;
	public boolean is_checked;

	public SearchFilter(String title, boolean is_checked)
	{
		this.title = title;
		this.is_checked = is_checked;
	}
}

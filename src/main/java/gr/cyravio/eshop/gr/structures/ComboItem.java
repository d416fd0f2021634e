/*
 * Option entry in a selectable list that renders its own label as an HTML fragment.
 */
package gr.cyravio.eshop.gr.structures;

import java.io.Serializable;

public class ComboItem implements Serializable {

    private static final long serialVersionUID = 6149732287554336166L;
    public boolean selected, available;
    public String id, text;

    /**
     * Unavailable items get grey strike-through tags and selected items get bold on the outside;
     * for example, an unavailable selected XL gives <b><font
     * color="grey"><strike>XL</strike></font></b>.
     */
    public String GetHtml() {
        String html = "";
        html += available ? "" : "<font color=\"grey\"><strike>";
        html += text;
        html += !available ? "</strike></font>" : "";
        return selected ? "<b>" + html + "</b>" : html;
    }
}

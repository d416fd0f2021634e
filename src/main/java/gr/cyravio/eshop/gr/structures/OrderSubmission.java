/*
 * Serializable order submission entry with an id, title, text and visibility flag.
 */
package gr.cyravio.eshop.gr.structures;

import java.io.Serializable;

public class OrderSubmission implements Serializable
{
    private static final long serialVersionUID = 3032448772106907144L;

    public String id;
    public String title;
    public String text;
    public boolean visible;
}

/*
 * Order option that also carries a cost, kept as a string.
 */
package gr.cyravio.eshop.gr.structures;

import java.io.Serializable;

public class DeliveryMethodOption extends OrderOption implements Serializable {

    private static final long serialVersionUID = -3971493050891989112L;

    public String cost;
}

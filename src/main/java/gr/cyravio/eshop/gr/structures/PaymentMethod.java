/*
 * Serializable payment choice with display text, an integer value, a METHOD kind and a use_web
 * flag; Order.GetShippingCost sends value as the pliromi parameter.
 */
package gr.cyravio.eshop.gr.structures;

import java.io.Serializable;

public class PaymentMethod implements Serializable
{
    public enum METHOD
    {
        NULL,
        CASH,
        BANK,
        CARD
    }

    private static final long serialVersionUID = 9179181264411214686L;

    public String text;
    public int value;
    public METHOD method;
    public boolean use_web;


    public PaymentMethod()
    {

    }


    public PaymentMethod(String _text, int _value, METHOD _method)
    {
        text = _text;
        value = _value;
        method = _method;
    }
}

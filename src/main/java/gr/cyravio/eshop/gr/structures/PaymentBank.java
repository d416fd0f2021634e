/*
 * Serializable pair of display text and string value; the two-argument constructor sets both, and
 * the empty one leaves them null.
 */
package gr.cyravio.eshop.gr.structures;

import java.io.Serializable;

public class PaymentBank implements Serializable
{
    private static final long serialVersionUID = 9179181264411214686L;

    public String text;
    public String value;

    public PaymentBank()
    {

    }

    public PaymentBank(String _text, String _value)
    {
        text = _text;
        value = _value;
    }
}

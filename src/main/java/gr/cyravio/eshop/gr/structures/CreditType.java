/*
 * Serializable pair of display text and its value, with an empty constructor and one that sets
 * both fields.
 */
package gr.cyravio.eshop.gr.structures;

import java.io.Serializable;

public class CreditType implements Serializable {

	private static final long serialVersionUID = 9179181264411214686L;

	public String text, value;

	public CreditType() {
	}

	public CreditType(String text, String value) {
		this.text = text;
		this.value = value;
	}
}

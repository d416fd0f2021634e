/*
 * Delivery choice built on the shared order option base, with a delivery flag and groups of
 * sub-options; DEFAULT is one shared zero-value, non-delivery instance.
 */
package gr.cyravio.eshop.gr.structures;

import com.galneno.controls.statics.ErrorHandler;

import java.io.Serializable;
import java.util.ArrayList;

public class DeliveryMethod extends OrderOptionBase implements Serializable {

    private static final long serialVersionUID = -3971493050891989112L;
    public final static DeliveryMethod DEFAULT = new DeliveryMethod("Αθήνα - Διανομή", 0, false);
    public boolean isDelivery;
    public ArrayList<OrderOptionGroup> option_groups = new ArrayList<>();

    public DeliveryMethod() {
    }

    public DeliveryMethod(String text, int value, boolean isDelivery) {
        this.text = text;
        this.value = value;
        this.isDelivery = isDelivery;
    }

    /**
     * Returns the value of the selected option in the first required group. If nothing there is
     * selected, it marks the first option selected and returns its value, so the call can change
     * state. Groups that are not required, and required groups with no options, are skipped.
     * Returns null if no group yields a value or an error is caught.
     */
    public String GetSelectedOptionValue() {
        try {
            for (OrderOptionGroup g : option_groups) {
                if (g.required) {
                    for (OrderOption o : g.options) {
                        if (o.selected) {
                            return o.value;
                        }
                    }
                    if (g.options.size() > 0) {
                        g.options.get(0).selected = true;
                        return g.options.get(0).value;
                    }
                }
            }
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
        return null;
    }
}

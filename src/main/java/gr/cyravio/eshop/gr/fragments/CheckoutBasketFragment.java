/*
 * Shows the shopping basket as a grid of products, where each product can be opened, removed or
 * given a new quantity. Construction inflates the layout and calls RefreshBasket. That call reads
 * the basket through DataManager and puts a new BasketAdapter on the grid. The adapter's row
 * actions write changes back to DataManager and then call RefreshBasket again, so the basket
 * shared in DataManager.basket is the single source of rows. Other code can reach the live step
 * through the static RefreshIfVisible. Detaching from the window drops the adapter and every held
 * reference.
 */
package gr.cyravio.eshop.gr.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galneno.controls.statics.Dialogs;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.statics.Views;
import com.galneno.controls.views.nvkGridView;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.dialogs.ChangeQuantityDialog;
import gr.cyravio.eshop.gr.dialogs.CopyItemDialog;
import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.statics.FragmentNavigator;
import gr.cyravio.eshop.gr.statics.GAnalytics;
import gr.cyravio.eshop.gr.statics.ImageDownloader;
import gr.cyravio.eshop.gr.statics.UrlParser;
import gr.cyravio.eshop.gr.structures.ApplicationClass;
import gr.cyravio.eshop.gr.structures.Product;

import java.util.ArrayList;
import java.util.Arrays;

public class CheckoutBasketFragment extends LinearLayout {

    private EventsInterface eventsInterface;
    private Context context;

    private BasketAdapter adapterBasket;
    private nvkGridView viewGridBasket;

    /**
     * Only this constructor sets eventsInterface; with the others it stays null, so RefreshBasket
     * skips the BasketRefreshed callback.
     */
    public CheckoutBasketFragment(Context context, EventsInterface eventsInterface) {
        super(context, null);
        this.eventsInterface = eventsInterface;
        Initialize(context);
    }

    public CheckoutBasketFragment(Context context) {
        super(context, null);
        Initialize(context);
    }

    public CheckoutBasketFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
        Initialize(context);
    }

    public CheckoutBasketFragment(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Initialize(context);
    }

    /**
     * The grid field must be assigned before RefreshBasket runs, because the adapter constructor
     * and FixSizes both use viewGridBasket; any failure here is logged and leaves the view as far
     * as it got.
     */
    private void Initialize(Context context) {
        try {
            this.context = context;

            setOrientation(LinearLayout.VERTICAL);

            removeAllViews();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View base_view = inflater.inflate(R.layout.fragment_checkout_basket, null);
            addView(base_view, Views.newLayoutParams_Match_Match());

            viewGridBasket = findViewById(R.id.checkout_basket_grid);
            viewGridBasket.style = nvkGridView.STYLE.WRAP_CONTENTS;

            RefreshBasket();
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * Every call builds a new adapter rather than updating the old one, so column sizing starts
     * again from an unlocked state (fixed_columns 0) each time.
     */
    public void RefreshBasket() {
        try {
            DataManager.ReadBasket();
            ArrayList<Product> basket_items = new ArrayList<>(DataManager.basket);
            adapterBasket = new BasketAdapter(context, R.layout.grid_item_product_with_quantity, basket_items);
            viewGridBasket.setAdapter(adapterBasket);
            // The adapter's overridden notifyDataSetChanged copies DataManager.basket again and
            // updates the column count and the empty-state view before the grid redraws.
            adapterBasket.notifyDataSetChanged();

            if (eventsInterface != null) {
                eventsInterface.BasketRefreshed();
            }
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * A rotation only re-lays the grid when the adapter has not yet locked a column count.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        if (adapterBasket != null) {
            adapterBasket.onConfigurationChanged();
        }
    }

    /**
     * BasketRefreshed fires after each refresh that completes without an exception.
     */
    public interface EventsInterface {
        void BasketRefreshed();
    }

    /**
     * Rows come from its own items field, which getCount and getView read, rather than from the
     * list handed to the ArrayAdapter superclass.
     */
    private class BasketAdapter extends ArrayAdapter<Product> {
        private ArrayList<Product> items;
        private LayoutInflater layoutInflater;
        private int layoutId;

        private String used_product;
        /**
         * A value of 0 means no column count is locked yet; once it is positive, FixSizes and
         * onConfigurationChanged stop recomputing.
         */
        private int fixed_columns = 0;

        public BasketAdapter(Context context, int layoutResourceId, ArrayList<Product> data) {
            super(context, layoutResourceId, data);
            items = data;
            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layoutId = R.layout.grid_item_product_with_quantity;

            if (fixed_columns > 0) {
                try {
                    viewGridBasket.setNumColumns(fixed_columns);
                } catch (Exception ignored) {
                }
            } else {
                FixSizes();
            }
            used_product = context.getString(R.string.product_used);

            // Shows the empty-basket view when DataManager.basket has no entries.
            ManageBackground();
        }

        public void onConfigurationChanged() {
            if (fixed_columns == 0) {
                notifyDataSetChanged();
            }
        }

        /**
         * Each call swaps in a fresh copy of DataManager.basket, so any caller gets rows that
         * match the shared basket at that moment.
         */
        @Override
        public void notifyDataSetChanged() {
            items = new ArrayList<>();
            items.addAll(DataManager.basket);
            FixSizes();

            ManageBackground();
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            if (items != null) {
                return items.size();
            } else {
                return 0;
            }
        }

        /**
         * Asks DataManager.FixGridColumns to size the grid. For example, a result of {x, 3, 3}
         * locks 3 columns, while {x, 3, 4} or {x, 0, 0} leave the count unlocked and the next call
         * tries again.
         */
        public void FixSizes() {
            if (fixed_columns > 0) {
                return;
            }

            int[] fixed = DataManager.FixGridColumns(viewGridBasket);

            // Lock the column count only when the computed values agree
            if (fixed[1] > 0 && fixed[1] == fixed[2]) {
                fixed_columns = fixed[1];
            }
        }

        /**
         * Listeners are set again on every call because a recycled view may have shown a different
         * product. New rows also grey out the add button, strip its drawables and background, and
         * show the remove button. On an exception the error is logged and whatever convertView
         * holds is returned.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                final Product cell = items.get(position);
                cell.position = position;
                Product.ViewHolder holder;

                if (convertView == null) {
                    holder = new Product.ViewHolder();
                } else {
                    holder = (Product.ViewHolder) convertView.getTag(R.string.tag_viewholder);
                }

                if (convertView == null) {
                    convertView = layoutInflater.inflate(layoutId, parent, false);
                    holder.FindViewsWithQuantity(convertView);

                    holder.viewAddToBasket.setTextColor(Color.GRAY);
                    holder.viewAddToBasket.setCompoundDrawables(null, null, null, null);
                    Views.setBackground(holder.viewAddToBasket, null);

                    holder.viewRemove.setVisibility(View.VISIBLE);
                }

                // Falls back to the numeric DownloadImage overload when the product has no first
                // image or that entry is empty.
                if (cell.images != null && cell.images.length > 0 && !Strings.isEmptyOrNull(cell.images[0]))
                    ImageDownloader.DownloadImage(cell.images[0], holder.viewImage, 0, true);
                else
                    ImageDownloader.DownloadImage(0, holder.viewImage, 0, true);

                holder.viewTitle.setText(cell.title);

                holder.viewCategory.setText(cell.category);

                holder.viewAvailability.setText(cell.FixAvailabilityText(cell.availability));

                holder.viewPrice.setText(DataManager.fixPrice(cell.price, true));

                holder.viewPer.setText(cell.id);

                holder.viewRating.setImageResource(cell.GetRatingImageId());

                holder.viewQuantity.setText(cell.quantity + "");

                holder.viewCellBase.setOnClickListener(view -> {
                    try {
                        String url = (!Strings.isEmptyOrNull(cell.link) ? cell.link : "eshopgr://product/id=" + cell.id + (Strings.isEmptyOrNull(cell.oem) ? "" : "&oem=" + cell.oem));
                        UrlParser.ParseLink(url);
                    } catch (Exception ex) {
                        ErrorHandler.PrintError(ex);
                    }
                });

                // Casts context to Activity, so this needs the view to have been built with an
                // Activity context; returning true consumes the long press.
                holder.viewCellBase.setOnLongClickListener(view -> {
                    if (cell != null)
                        new CopyItemDialog((Activity) context, cell.id, cell.title, view);
                    return true;
                });

                holder.viewAddToBasket.setText(R.string.checkout_basket_grid_item_button);
                holder.viewAddToBasket.setOnClickListener(v -> {
                    try {
                        UrlParser.ParseLink((!Strings.isEmptyOrNull(cell.link) ? cell.link : "eshopgr://product/id=" + cell.id + (Strings.isEmptyOrNull(cell.oem) ? "" : "&oem=" + cell.oem)));
                    } catch (Exception ex) {
                        ErrorHandler.PrintError(ex);
                    }
                });

                // Builds a confirmation dialog whose message has "###" replaced by the title, or
                // by nothing when the title is null. Only the button tagged "button_positive"
                // removes the product and rebuilds the grid.
                holder.viewRemove.setOnClickListener(view -> {
                    try {
                        final Dialog diag = Dialogs.DressedMessageBox((Activity) context, R.layout.dialog_confirm_remove, context.getString(R.string.checkout_basket_remove_title),
                                context.getString(R.string.checkout_basket_remove_message).replace("###", Strings.NullToEmpty(cell.title)), null);

                        View dress = diag.findViewById(R.id.dialog_base);
                        dress.findViewWithTag("button_positive").setOnClickListener(view2 -> {
                            diag.dismiss();
                            DataManager.RemoveFromBasket(cell);
                            RefreshBasket();
                        });

                        ImageDownloader.DownloadImage(cell.GetImagePathFromId_Small(), (ImageView) dress.findViewWithTag("product_image"), 0, true);

                        diag.setCancelable(true);
                    } catch (Exception ex) {
                        ErrorHandler.PrintError(ex);
                    }
                });

                Product.ViewHolder holderCopy = holder;
                holder.viewQuantity.setOnClickListener(view -> {
                    try {
                        // Products with an oem value get a toast and have their in-memory quantity
                        // reset to 1 instead of opening the quantity dialog; nothing is saved on
                        // this path.
                        if (!Strings.isEmptyOrNull(cell.oem)) {
                            Toast.makeText(context, R.string.basket_dialog_stock_quantity, Toast.LENGTH_SHORT).show();
                            cell.quantity = 1;
                            return;
                        }

                        new ChangeQuantityDialog((Activity) context, cell.quantity, quantity -> {
                            try {
                                if (quantity == 0) {
                                    // A chosen quantity of 0 goes through the same remove
                                    // confirmation as this row's remove button.
                                    holderCopy.viewRemove.performClick();
                                    return;
                                }

                                // For example, going from 2 to 5 sends an add event with quantity
                                // 3, and going from 5 to 2 sends a remove event with quantity 3,
                                // before the final 5 or 2 is stored.
                                boolean add_or_remove = quantity > cell.quantity;
                                // Report only the changed amount to analytics, then store the new quantity
                                cell.quantity = Math.abs(quantity - cell.quantity);

                                GAnalytics.SendCartEvent(ApplicationClass.context, new ArrayList<>(Arrays.asList(cell)), add_or_remove);

                                cell.quantity = quantity;
                                // Saving before the refresh matters, because RefreshBasket
                                // re-reads the basket through DataManager.ReadBasket.
                                DataManager.SaveBasket();
                                RefreshBasket();
                            } catch (Exception ex) {
                                ErrorHandler.PrintError(ex);
                            }
                        }, cell.max_quantity);


                    } catch (Exception ex) {
                        ErrorHandler.PrintError(ex);
                    }
                });
            } catch (Exception ex) {
                ErrorHandler.PrintError(ex);
            }

            return convertView;
        }
    }

    /**
     * Decides visibility from the shared DataManager.basket, not from the adapter's rows.
     */
    private void ManageBackground() {
        try {
            findViewById(R.id.checkout_basket_empty).setVisibility(DataManager.basket.size() > 0 ? View.GONE : View.VISIBLE);
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * Once references are cleared, a later RefreshBasket fails inside its try block and is only
     * logged, so a detached instance cannot be refreshed.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (viewGridBasket != null) {
            try {
                viewGridBasket.setAdapter(null);
            } catch (Exception ignored) {
            }
        }

        context = null;
        eventsInterface = null;
        viewGridBasket = null;
        adapterBasket = null;

        try {
            removeAllViews();
        } catch (Exception ignored) {
        }
    }

    /**
     * Acts only when the current fragment is a CheckoutFragment whose step view is this class. The
     * step is looked up again inside the UI runnable, and if it has changed by then the cast
     * exception is ignored.
     */
    public static void RefreshIfVisible() {
        if (FragmentNavigator.currentFragment instanceof CheckoutFragment) {
            if (((CheckoutFragment) FragmentNavigator.currentFragment).GetStepView() instanceof CheckoutBasketFragment) {
                Threads.RunOnUI(() -> {
                    try {
                        CheckoutBasketFragment step = (CheckoutBasketFragment) ((CheckoutFragment) FragmentNavigator.currentFragment).GetStepView();
                        step.RefreshBasket();
                    } catch (Exception ignored) {
                    }
                });
            }
        }
    }
}

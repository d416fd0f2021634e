/*
 * Shows a translucent dialog with a grid of products, either from a list given by the caller or
 * downloaded from a URL. Create inflates the layout, binds a GridAdapter to the list and, when
 * there is a URL, shows a progress view. It then parses the download on a background thread and
 * swaps the results into the same list on the UI thread. Closing the dialog clears the list and
 * nulls the shared fields, and the basket button inside each cell also closes the dialog through
 * BasketDialog's callback.
 */
package gr.cyravio.eshop.gr.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.statics.Toasts;
import com.galneno.controls.views.nvkGridView;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.parsers.ProductListParser;
import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.statics.ImageDownloader;
import gr.cyravio.eshop.gr.statics.RemoteFiles;
import gr.cyravio.eshop.gr.structures.ApplicationClass;
import gr.cyravio.eshop.gr.structures.Product;

import java.net.URLDecoder;
import java.util.ArrayList;

public class ProductListDialog
{
    /**
     * These three fields are set by Create and nulled again when the dialog is closed.
     */
    private GridAdapter adapter;
    private nvkGridView view_list;
    private Dialog dialog_this;

    /**
     * Reads "title" and "url" from the bundle. Without a URL the constructor returns and nothing
     * is shown.
     */
    public ProductListDialog(Bundle bundle)
    {
        String title = bundle.getString("title", null);
        String url = bundle.getString("url", null);
        if (Strings.isEmptyOrNull(url)) { return; }

        try { if (url.startsWith("https%3A%2F%2F")) { url = URLDecoder.decode(url, "utf-8"); } } catch (Exception ex) { }

        Create(title, new ArrayList<>(), url);
    }

    /**
     * Shows the given list as it is, with no download. The same list backs the adapter and is
     * cleared when the dialog closes.
     */
    public ProductListDialog(String title, ArrayList<Product> products)
    {
        Create(title, products, null);
    }

    public ProductListDialog(String title, String url)
    {
        Create(title, new ArrayList<>(), url);
    }

    /**
     * Needs ApplicationClass.current_activity, and does nothing when it is null.
     */
    private void Create(String title, ArrayList<Product> products, String url)
    {
        if (ApplicationClass.current_activity == null) { return; }

        try
        {
            dialog_this = new Dialog(ApplicationClass.current_activity, android.R.style.Theme_Translucent_NoTitleBar);
            LayoutInflater inflater = (LayoutInflater) ApplicationClass.current_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view;
            view = inflater.inflate(R.layout.dialog_product_list, null, false);
            view_list = (nvkGridView) view.findViewById(R.id.view_base).findViewById(R.id.dialog_list);
            TextView tv_title = view.findViewById(R.id.dialog_title);

            tv_title.setText(title);
            tv_title.setVisibility(Strings.isEmptyOrNull(title) ? View.GONE : View.VISIBLE);

            // The resource passed here only reaches the superclass; cells are inflated from the
            // adapter's own layoutId.
            adapter = new GridAdapter(ApplicationClass.current_activity, R.layout.fragment_points_grid_item, products);
            view_list.setAdapter(adapter);

            if (!Strings.isEmptyOrNull(url))
            {
                final View progress = view.findViewById(R.id.dialog_progress);
                progress.setVisibility(View.VISIBLE);
                // Closing the dialog sets dialog_this to null, so the download closes the dialog it
                // was started for.
                final Dialog dialog = dialog_this;

                // The download and the parse run off the UI thread, and only the list update goes
                // back to it.
                Threads.RunOnBackground(() ->
                {
                    try
                    {
                        String categories_json = RemoteFiles.GetRemoteData(url, Remote.GetDefaultNameValuePairs());
                        // The two marker strings are the downloader's failure results and are
                        // treated like no data, which closes the dialog as a failed parse does.
                        if (Strings.isEmptyOrNull(categories_json) || Strings.NullToEmpty(categories_json).equals("#!DOWNLOADER_ERROR!#") || Strings.NullToEmpty(categories_json).equals("#!DOWNLOADER_STOPPED!#")) { dialog.dismiss(); return; }

                        // The parser fills this separate list, so the list shown is not touched
                        // until the parse has succeeded.
                        final ArrayList<Product> list = new ArrayList<>();
                        ProductListParser parser = new ProductListParser(list, categories_json, null, 0);
                        // A parse that fails closes the dialog without any message.
                        if (!parser.result) { dialog.dismiss(); return; }

                        Threads.RunOnUI(() ->
                        {
                            try
                            {
                                progress.setVisibility(View.GONE);
                                // The shared list is refilled in place, because the adapter reads
                                // that same object.
                                products.clear();
                                products.addAll(list);
                                adapter.notifyDataSetChanged();
                            }
                            catch (Exception ex) { ErrorHandler.PrintError(ex); }
                        });
                    }
                    catch (Exception ex) { Toasts.Show(ErrorHandler.PrintError(ex)); dialog.dismiss(); }
                });
            }

            // Goes through dismiss, so the dismiss listener's cleanup runs.
            view.findViewById(R.id.dialog_close).setOnClickListener(v -> dialog_this.dismiss());
            // Cancelling also dismisses the dialog, so both listeners may run. Clearing a second
            // time does no harm.
            dialog_this.setOnCancelListener(dialog1 ->
            {
                adapter = null;
                view_list = null;
                products.clear();
                dialog_this = null;
            });
            dialog_this.setOnDismissListener(dialog1 ->
            {
                adapter = null;
                view_list = null;
                products.clear();
                dialog_this = null;
            });

            dialog_this.setContentView(view);
            dialog_this.setCancelable(true);
            dialog_this.show();
        }
        catch (Exception ex) { ErrorHandler.PrintError(ex); }
    }

    /**
     * Binds products to grid cells, fixes the column count when DataManager reports a stable one,
     * and adds to the basket from each cell's button.
     */
    private class GridAdapter extends ArrayAdapter<Product>
    {
        /**
         * Zero means the column count is worked out again on each refresh. A positive value locks
         * the grid to that many columns.
         */
        private int fixed_columns = 0;

        private final int layoutId;
        private final LayoutInflater layoutInflater;
        private final ArrayList<Product> products;
        /**
         * One shared listener. It finds the clicked product from the button's tag, set in getView.
         */
        private final View.OnClickListener click_basket = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    if (v == null || products.size() <= 0) { return; }

                    Product product_clicked = (Product) v.getTag(R.string.tag_structure);
                    // Products whose price equals the "exhausted" text cannot be added.
                    if (product_clicked == null || Strings.NullToEmpty(product_clicked.price).equals(Strings.getString(R.string.exhausted))) { return; }

                    // The product must still be in the current list, which stops clicks on a cell
                    // left over from a list that has been cleared or replaced.
                    int position = products.indexOf(product_clicked);
                    if (position < 0 || position >= products.size()) { return; }

                    DataManager.AddToBasket(product_clicked);

                    // The callback given to BasketDialog closes this product dialog.
                    new BasketDialog(ApplicationClass.current_activity, product_clicked, () -> dialog_this.dismiss());
                }
                catch (Exception ex) { ErrorHandler.PrintError(ex); }
            }
        };

        public GridAdapter(Context context, int resource, ArrayList<Product> products)
        {
            super(context, resource, products);

            this.products = products;
            this.layoutInflater = (LayoutInflater) ApplicationClass.current_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.layoutId = R.layout.grid_item_product;

            if (fixed_columns > 0)
            {
                try { view_list.setNumColumns(fixed_columns); } catch (Exception ex) { }
                return;
            }
            // fixed_columns is still 0 at this point, so the constructor reaches FixSizes.
            FixSizes();
        }

        public void onConfigurationChanged()
        {
            // A locked column count needs no new layout after a configuration change.
            if (fixed_columns == 0) { this.notifyDataSetChanged(); }
        }

        @Override
        public void notifyDataSetChanged()
        {
            // Columns are worked out before the grid redraws, so the new count applies to this
            // refresh.
            FixSizes();
            super.notifyDataSetChanged();
        }

        public void FixSizes()
        {
            if (fixed_columns > 0) { return; }

            int[] columns = DataManager.FixGridColumns(view_list);
            // Locks only when the second and third values agree and are positive, e.g. {x, 3, 3}
            // locks 3 columns and {x, 3, 4} leaves it at 0 to try again.
            fixed_columns = (columns[1] <= 0 || columns[1] != columns[2]) ? 0 : columns[1];
        }

        @Override
        public int getCount()
        {
            return products.size();
        }

        @Override
        @SuppressWarnings("ConstantConditions")
        public View getView(int position, View convertView, ViewGroup parent)
        {
            try
            {
                Product product = products.get(position);
                // Each product records its current grid position on every bind.
                product.position = position;

                Product.ViewHolder holder;

                // Recycled cells carry their holder in a tag, and new cells get a fresh holder
                // whose views are found once after inflation.
                if (convertView == null) { holder = new Product.ViewHolder(); }
                else { holder = (Product.ViewHolder) convertView.getTag(R.string.tag_viewholder); }

                if (convertView == null)
                {
                    convertView = layoutInflater.inflate(layoutId, parent, false);
                    holder.FindViews(convertView);
                }

                // Both the cell and its basket button carry the product, which click_basket reads
                // back.
                convertView.setTag(R.string.tag_structure, product);
                holder.viewAddToBasket.setTag(R.string.tag_structure, product);

                // position 0 is not bound again once the grid has scrolled past it
                if (position == 0 && view_list.getFirstVisiblePosition() > 1) { return convertView; }

                // Falls back to resource 0 when there is no usable first image URL.
                if (product.images != null && product.images.length > 0 && !Strings.isEmptyOrNull(product.images[0]))
                    ImageDownloader.DownloadImage(product.images[0], holder.viewImage, 0, true);
                else ImageDownloader.DownloadImage(0, holder.viewImage, 0, true);

                holder.viewTitle.setText(product.title);
                holder.viewCategory.setText(product.category);
                holder.viewAvailability.setText(product.availability);
                // The price templates get "#PRICE#" replaced, and each line is hidden when its
                // price is empty.
                holder.viewPriceLast30.setText(Strings.Get(R.string.price_last_30).replace("#PRICE#", Strings.NullToEmpty(product.price_last_30)));
                holder.viewPriceLast30.setVisibility(Strings.isEmptyOrNull(product.price_last_30) ? View.GONE : View.VISIBLE);
                holder.viewPriceOld.setText(Strings.Get(R.string.price_from).replace("#PRICE#", Strings.NullToEmpty(product.price_old)));
                holder.viewPriceOld.setVisibility(Strings.isEmptyOrNull(product.price_old) ? View.GONE : View.VISIBLE);
                holder.viewPrice.setText(product.price);
                holder.viewPer.setText(product.id);
                holder.viewRating.setImageResource(product.GetRatingImageId());

                holder.viewAddToBasket.setText(R.string.product_add_to_basket);
                holder.viewAddToBasket.setOnClickListener(click_basket);
            }
            catch (Exception ex) { ErrorHandler.PrintError(ex); }

            return convertView;
        }
    }
}

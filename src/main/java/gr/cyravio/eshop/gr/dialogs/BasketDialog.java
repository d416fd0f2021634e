/*
 * Shows a confirmation dialog for a product with its large image, a close button and a button that
 * opens the checkout screen. Both constructors funnel into Show, and the second also passes a
 * callback that runs only after the checkout navigation.
 */
package gr.cyravio.eshop.gr.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Views;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.statics.FragmentNavigator;
import gr.cyravio.eshop.gr.statics.ImageDownloader;
import gr.cyravio.eshop.gr.structures.Product;

public class BasketDialog
{
    public BasketDialog(Activity activity, Product product)
    {
        Show(activity, product, null);
    }
    public BasketDialog(Activity activity, Product product, Runnable onContinue)
    {
        Show(activity, product, onContinue);
    }

    /**
     * Returns early on a null activity or product; an exception while building is printed and
     * leaves no dialog shown.
     */
    private void Show(Activity activity, Product product, Runnable onContinue)
    {
        if(activity == null)
        { return; }
        if(product == null)
        { return; }

        try
        {
            final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.dialog_basket, null, false);

            ImageView ivImage = (ImageView) view.findViewById(R.id.basket_dialog_image);
            String big_image = null;
            // Prefers the first big image URL when its first entry is non-empty, otherwise builds
            // a large-image path from the product id; the download is skipped only if both are
            // empty.
            if((product.images_big != null) && (product.images_big.length > 0) && !Strings.isEmptyOrNull(product.images_big[0])) { big_image = product.images_big[0]; }
            else
            { big_image = product.GetImagePathFromId_Large(); }
            if(!Strings.isEmptyOrNull(big_image))          { ImageDownloader.DownloadImage(big_image, ivImage, 0, true); }

            view.findViewById(R.id.basket_dialog_close).setOnClickListener((view1)->{
                if(dialog.isShowing())
                { dialog.dismiss(); }
            });

            view.findViewById(R.id.basket_dialog_view_basket).setOnClickListener((view1)->{
                if(dialog.isShowing())
                { dialog.dismiss(); }

                // The dialog is dismissed before navigating, and onContinue runs after the
                // checkout fragment has been requested.
                FragmentNavigator.showFragment("checkout");
                if (onContinue != null){
                    onContinue.run();
                }
            });

            View dialogBox = view.findViewById(R.id.view_base_box);
            // Box height is 70% of the smaller screen side, e.g. 756 px when that side is 1080 px.
            Views.SetHeight(dialogBox, Metrics.screenMinDimension * 0.7F);

            dialog.setContentView(view);
            dialog.setCancelable(true);
            dialog.show();
        }catch(Exception e)
        { ErrorHandler.PrintError(e); }
    }
}

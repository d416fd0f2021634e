/*
 * Shows a single timed special offer: it fetches the offer over the network, fills the product,
 * price and banner views, and counts down the time left. onCreateView inflates the layout, wires
 * the click handlers in ManageViews and starts run_bg_request_data on a background thread. That
 * runnable parses the response and passes the product, remaining seconds and banner URL to a
 * UI-thread block, which fills the views and starts the countdown in ResetTimer. When the
 * countdown ends, or the screen resumes after a pause, the same runnable fetches again. Any failed
 * or expired fetch closes the screen. FixViews rearranges the layout for portrait or landscape and
 * for tablets.
 */
package gr.cyravio.eshop.gr.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.Animations;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.statics.Views;
import com.galneno.controls.views.nvkTextView;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.dialogs.LoadingDialog;
import gr.cyravio.eshop.gr.dialogs.PriceOldDetailsDialog;
import gr.cyravio.eshop.gr.parsers.SpecialsParser;
import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.statics.FragmentNavigator;
import gr.cyravio.eshop.gr.statics.GAnalytics;
import gr.cyravio.eshop.gr.statics.ImageDownloader;
import gr.cyravio.eshop.gr.statics.RemoteFiles;
import gr.cyravio.eshop.gr.statics.UrlParser;
import gr.cyravio.eshop.gr.structures.Product;
import gr.cyravio.eshop.gr.structures.appFragment;

import java.io.File;

public class SpecialsFragment extends appFragment {

    @Override
    public void StoreAndDestroy() {
        viewBase = null;
        product = null;
        timer = null;
    }

    @Override
    public void OnFinish() {
        // The superclass finish step runs before the fields are cleared.
        super.OnFinish();
        StoreAndDestroy();
    }

    @Override
    public void SetInitialArguments(Bundle bundle) {
        // Registers this screen's back-stack entry under the key "specials", with its localized
        // title and deep link.
        SetBackstack("specials",Strings.getString(R.string.specials_fragment_title), "eshopgr://specials",true);
        // These three prefixes are the deep-link forms this screen answers to.
        DEEP_LINK_SCHEME = "eshopgr://specials/";
        DEEP_LINK_URL = "http://app.store.example/specials/";
        DEEP_LINK_APP = "android-app://gr.cyravio.eshop.gr/eshopgr/specials/";
    }

    /**
     * Root of the inflated layout; it stays null if inflation throws, and every later lookup then
     * fails inside its own try block.
     */
    private View viewBase;
    private int parse_retry = 0;
    private Product product;
    /**
     * Remaining offer time in seconds from the parser; ResetTimer multiplies it by 1000 for the
     * countdown.
     */
    private long time_left;
    private CountDownTimer timer;
    /**
     * Set once a remote banner has been requested, so FixViews does not overwrite it with a
     * built-in header drawable on rotation.
     */
    private boolean banner_loaded = false;

    @Override
    public void onStop() {
        super.onStop();
    }



    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        super.onCreateView(layoutInflater, viewGroup, bundle);
        // The dialog stays up until the UI block of run_bg_request_data dismisses it on either
        // outcome.
        LoadingDialog.Show();
        try {
            viewBase = layoutInflater.inflate(R.layout.fragment_specials, viewGroup, false);
        }catch (Exception e){
            ErrorHandler.PrintError(e);
        }
        // Click handlers are attached before any data arrives; each one checks for a null product
        // itself.
        ManageViews();
        // The fetch runs in the background because it does network and file I/O.
        Threads.RunOnBackground(run_bg_request_data);
        return viewBase;
    }

    private void ManageViews(){
        try {
            viewBase.findViewById(R.id.specials_product_image).setOnClickListener(v -> {
                try {
                    if (product != null && product.id != null) {
                        UrlParser.ParseLink(!Strings.isEmptyOrNull(product.link) ? product.link : "eshopgr://product/id=" + product.id + (Strings.isEmptyOrNull(product.oem) ? "" : "&oem=" + product.oem));
                    }
                }catch (Exception e){
                    ErrorHandler.PrintError(e);
                }
            });

            ((TextView) viewBase.findViewById(R.id.specials_link_newsletter)).setText(Html.fromHtml(getString(R.string.specials_link_newsletter).replace("#BR#", "<br>")));
            ((TextView) viewBase.findViewById(R.id.specials_link_crazysundays)).setText(Html.fromHtml(getString(R.string.specials_link_crazysundays).replace("#BR#", "<br>")));
            ((TextView) viewBase.findViewById(R.id.specials_link_fansonly)).setText(Html.fromHtml(getString(R.string.specials_link_fansonly).replace("#BR#", "<br>")));

            viewBase.findViewById(R.id.specials_link_newsletter).setOnClickListener(v-> FragmentNavigator.showFragment("newsletter"));
            viewBase.findViewById(R.id.specials_link_crazysundays).setOnClickListener(v -> FragmentNavigator.showFragment("crazy"));

            viewBase.findViewById(R.id.specials_link_fansonly).setOnClickListener(v -> {
                try {
                    // getPackageInfo throws when the named app is not installed, so control drops
                    // into the catch and opens the web page through UrlParser instead. A failure
                    // in startActivity falls back the same way.
                    getActivity().getPackageManager().getPackageInfo("com.facebook.katana", 0);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/FACEBOOK_PAGE_ID"));
                    getActivity().startActivity(intent);
                }catch (Exception e){
                    UrlParser.ParseLink("eshopgr://web/https://www.facebook.com/StoreExample?sk=app_FACEBOOK_APP_ID");
                }
            });

            viewBase.findViewById(R.id.specials_add_to_basket).setOnClickListener(v -> {
                try {
                    // A tap before the data has loaded does nothing; otherwise the product goes
                    // into the basket and checkout opens.
                    if (product != null) {
                        DataManager.AddToBasket(product);
                        FragmentNavigator.showFragment("checkout");
                    }
                }catch (Exception e){
                    ErrorHandler.PrintError(e);
                }
            });

            viewBase.findViewById(R.id.specials_header_image_logo).setOnClickListener(v->{
                GAnalytics.SendEvent(getActivity(), Strings.getString(R.string.ga_event_category_engagement),Strings.getString(R.string.ga_event_action_click),Strings.getString(R.string.ga_event_label_specials_banner),0L);
            });

            viewBase.findViewById(R.id.specials_product_price_old).setOnClickListener(v -> {
                try {
                    new PriceOldDetailsDialog(getActivity(),v);
                }catch (Exception e){
                    ErrorHandler.PrintError(e);
                }
            });

            ((nvkTextView)viewBase.findViewById(R.id.specials_product_price)).SetAutoSize(DataManager.TEXT_SIZE_SMALL,DataManager.TEXT_SIZE_EXTRA_LARGE);
            ((nvkTextView)viewBase.findViewById(R.id.specials_product_time)).SetAutoSize(DataManager.TEXT_SIZE_SMALL,DataManager.TEXT_SIZE_MEDIUM);

            // Applies the orientation layout once at creation; onConfigurationChanged repeats it
            // on rotation.
            FixViews(Metrics.isPortrait);
        }catch (Exception e){
            ErrorHandler.PrintError(e);
        }
    }

    /**
     * Shared by onCreateView, the countdown's onFinish and onResume, so every refresh goes through
     * the same load, fill and timer path.
     */
    private final Runnable run_bg_request_data = () -> {
        // Shown here as well, because refreshes from the timer or onResume do not go through
        // onCreateView.
        LoadingDialog.Show();
        String banner_url = null;
        boolean error = false;
        try {
            String url = "https://www.store.example/android/specials.php";
            String data = RemoteFiles.GetRemoteData(url, Remote.GetDefaultNameValuePairs());
            // A response counts as failed when it is empty, carries the downloader's error marker,
            // or the network is reported unavailable.
            if (Strings.isEmptyOrNull(data) || Strings.NullToEmpty(data).equals("#!DOWNLOADER_ERROR!#") || !Remote.isNetworkAvailable()) {
                error = true;
            }
            if (!error) {
                // The raw response is written to the cache directory before the parser is
                // constructed.
                File file = new File(LocalFiles.CacheDirectory + "eshop_specials.xml");
                LocalFiles.WriteStringToFile(file, data);
                SpecialsParser parser = new SpecialsParser();
                // The shared fields are set only on a successful parse, so a failed parse leaves
                // the previous values in place.
                if(parser.result){
                    product = parser.parsed_product;
                    time_left = parser.time_left;
                    banner_url = parser.banner_url;
                }else {
                    error = true;
                }
            }
        }catch (Exception e){
            ErrorHandler.PrintError(e);
            error = true;
        }
        parse_retry++;
        // The UI step runs after every attempt. On failure it dismisses the loading dialog and leaves the screen.
        {
            final boolean f_error = error;
            final String f_banner_url = banner_url;
            try {
                Threads.RunOnUI(() -> {
                    // A positive time_left is also required, so an offer that has already ended
                    // closes the screen instead of showing a zero countdown.
                    if (!f_error && product != null && time_left > 0) {
                        try {
                            product.FixFloatPrices();

                            // Without a banner URL the built-in one-row header is used and
                            // banner_loaded stays false, so FixViews may still swap the header for
                            // the layout.
                            if(Strings.isEmptyOrNull(f_banner_url)){
                                banner_loaded = false;
                                ImageView logo_iv = (ImageView) viewBase.findViewById(R.id.specials_header_image_logo);
                                ImageDownloader.DownloadImage(R.drawable.specials_header_1_row, logo_iv, 0, false);
                            }else {
                                banner_loaded = true;
                                ImageView logo_iv = (ImageView) viewBase.findViewById(R.id.specials_header_image_logo);
                                ImageDownloader.DownloadImage(f_banner_url, logo_iv, 0, true);
                            }

                            // Only the first product image is shown; with no images the download
                            // is called with 0 instead of a URL.
                            if(product.images != null && product.images.length > 0) {
                                ImageView imageView = (ImageView) viewBase.findViewById(R.id.specials_product_image);
                                ImageDownloader.DownloadImage(product.images[0], imageView, 0, true);
                            }else {
                                ImageView imageView = (ImageView) viewBase.findViewById(R.id.specials_product_image);
                                ImageDownloader.DownloadImage(0, imageView, 0, true);
                            }

                            int profitPercent;
                            // Discount percentage, e.g. a price of 75 against an old price of 100
                            // gives round((1 - 0.75) * 100) = 25. A missing or zero old price
                            // gives 0.
                            if(DataManager.PriceToFloat(product.price_old) <= 0){
                                profitPercent = 0;
                            }else {
                                profitPercent = Math.round((1 - product.float_price / product.float_price_old) * 100);
                            }

                            ((TextView) viewBase.findViewById(R.id.specials_product_title)).setText(product.title);
                            // The last-30-days price and the old price are hidden when the product
                            // leaves them empty.
                            nvkTextView price_last_30_nvk = ((nvkTextView) viewBase.findViewById(R.id.specials_product_price_last_30));
                            price_last_30_nvk.setText(getString(R.string.price_last_30).replace("#PRICE#", Strings.NullToEmpty(DataManager.fixPrice(product.price_last_30,false))));
                            price_last_30_nvk.setVisibility(Strings.isEmptyOrNull(product.price_last_30) ? View.GONE : View.VISIBLE);
                            nvkTextView price_old_nvk = ((nvkTextView) viewBase.findViewById(R.id.specials_product_price_old));
                            price_old_nvk.setText(getString(R.string.price_from).replace("#PRICE#", Strings.NullToEmpty(DataManager.fixPrice(product.price_old,false))));
                            price_old_nvk.setVisibility(Strings.isEmptyOrNull(product.price_old) ? View.GONE : View.VISIBLE);
                            ((nvkTextView) viewBase.findViewById(R.id.specials_product_price)).setText(DataManager.fixPrice(product.price,false));

                            // A price of zero or less marks the offer as sold out: the exhausted
                            // notice replaces the price block.
                            viewBase.findViewById(R.id.specials_product_exhausted).setVisibility(product.float_price <= 0 ? View.VISIBLE : View.GONE);
                            viewBase.findViewById(R.id.specials_price_container).setVisibility(!(product.float_price <= 0) ? View.VISIBLE : View.GONE);
                            ((TextView) viewBase.findViewById(R.id.specials_product_profit)).setText(getString(R.string.specials_product_profit).replace("###",profitPercent + ""));
                            ((TextView) viewBase.findViewById(R.id.specials_product_description)).setText(Strings.Html(product.description));
                            View btn_add_to_basket = viewBase.findViewById(R.id.specials_add_to_basket);
                            // The basket button is disabled and greyed out for a sold-out offer,
                            // matching the notice above.
                            btn_add_to_basket.setEnabled(product.float_price > 0);
                            Views.setBackground(btn_add_to_basket, product.float_price > 0 ? R.drawable.button_yellow : R.drawable.button_grey, false);

                            // Restarts the countdown from the newly fetched time_left, replacing
                            // any running one.
                            ResetTimer();

                            // The content block is revealed with a 500 ms fade only when the
                            // product has a title.
                            if(!Strings.isEmptyOrNull(product.title)){
                                viewBase.findViewById(R.id.specials_content).setVisibility(View.VISIBLE);
                                Animations.FadeIn(viewBase.findViewById(R.id.specials_content),500);
                            }

                            GAnalytics.SendImpressions(getActivity(), getString(R.string.ga_impressions_special), product);
                        } catch (Exception e) {
                            ErrorHandler.PrintError(e);
                        }
                        LoadingDialog.Dismiss();
                    }else {
                        LoadingDialog.Dismiss();
                        // On any failure the dialog is dismissed and this screen is popped off the
                        // back stack.
                        FragmentNavigator.popBack();
                    }
                });
            }catch (Exception e){
                ErrorHandler.PrintError(e);
            }
        }
    };

    /**
     * Cancels any running countdown before creating a new one, so at most one timer updates the
     * clock view.
     */
    private void ResetTimer(){
        if(timer != null){
            try {
                timer.cancel();
            }catch (Exception e){}
        }
        try {
            // Counts down time_left seconds and ticks once a second, e.g. time_left 90 gives 90000
            // ms and about 90 ticks.
            timer = new CountDownTimer(time_left * 1000, 1000) {
                @Override
                public void onTick(long millis_left) {
                    // Whole hours wrap at 24, e.g. 90061000 ms is 90061 s: 1 s, 1501 min mod 60 =
                    // 1 m, 25 h mod 24 = 1 h, shown as "1h 01m 01s".
                    int s = (int) (millis_left / 1000) % 60;
                    // Minutes and seconds are zero-padded to two digits in the text, e.g. 3725000
                    // ms shows as "1h 02m 05s".
                    int m = (int) ((millis_left / 60000) % 60);
                    int h = (int) ((millis_left / 3600000) % 24);
                    // Errors are ignored here, because a tick can arrive after the view has been
                    // cleared.
                    try {
                        ((TextView) viewBase.findViewById(R.id.specials_product_time)).setText(h + "h " + String.format("%02d", m) + "m " + String.format("%02d", s) + "s");
                    }catch (Exception ignored){
                    }
                }

                @Override
                public void onFinish() {
                    // When the offer runs out, the data is fetched again. The new response either
                    // restarts the timer or, if time_left is not positive, closes the screen.
                    Threads.RunOnBackground(run_bg_request_data);
                }
            };
            timer.start();
        }catch (Exception e){
            ErrorHandler.PrintError(e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A countdown cancelled on pause is restarted by fetching fresh data.
        if(timer != null){
            Threads.RunOnBackground(run_bg_request_data);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The countdown is stopped while the screen is not visible; onResume fetches fresh data
        // rather than resuming the stale count.
        if(timer != null){
            try {
                timer.cancel();
            }catch (Exception e){}
        }
    }

    private void FixViews(boolean portrait){
        try {
            ImageView logo_imageView = (ImageView) viewBase.findViewById(R.id.specials_header_image_logo);
            LinearLayout linearLayout_content = (LinearLayout) viewBase.findViewById(R.id.specials_content);
            LinearLayout linearLayout_product_container = (LinearLayout) viewBase.findViewById(R.id.specials_product_container);
            LinearLayout linearLayout_links_container = (LinearLayout) viewBase.findViewById(R.id.specials_links_container);
            LinearLayout linearLayout_links_buttons_container = (LinearLayout) viewBase.findViewById(R.id.specials_links_buttons_container);
            View specials_link_newsletter = viewBase.findViewById(R.id.specials_link_newsletter);
            View specials_link_crazysundays = viewBase.findViewById(R.id.specials_link_crazysundays);
            View specials_link_fansonly = viewBase.findViewById(R.id.specials_link_fansonly);

            // The header height is capped at a fraction of the screen height, e.g. 1920 px gives
            // 384 px in portrait (one fifth) and 480 px in landscape (one quarter).
            logo_imageView.setMaxHeight(Metrics.screenHeight / (portrait ? 5 : 4));

            // These four runnables set the two orientations of the content block and of the link
            // buttons, with the matching width or height changes.
            final Runnable run_content_vertical = () -> {
                try {
                    linearLayout_content.setOrientation(LinearLayout.VERTICAL);
                    Views.SetWidth(linearLayout_product_container, ViewGroup.LayoutParams.MATCH_PARENT);
                    Views.SetWidth(linearLayout_links_container, ViewGroup.LayoutParams.MATCH_PARENT);
                }catch (Exception e){
                    ErrorHandler.PrintError(e);
                }
            };
            final Runnable run_content_horizontal = () -> {
                try {
                    linearLayout_content.setOrientation(LinearLayout.HORIZONTAL);
                    Views.SetWidth(linearLayout_product_container, 0);
                    Views.SetWidth(linearLayout_links_container, 0);
                }catch (Exception e){
                    ErrorHandler.PrintError(e);
                }
            };
            final Runnable run_buttons_vertical = () -> {
                try {
                    linearLayout_links_buttons_container.setOrientation(LinearLayout.VERTICAL);
                    Views.SetWidth(specials_link_newsletter, ViewGroup.LayoutParams.MATCH_PARENT);
                    Views.SetWidth(specials_link_crazysundays, ViewGroup.LayoutParams.MATCH_PARENT);
                    Views.SetWidth(specials_link_fansonly, ViewGroup.LayoutParams.MATCH_PARENT);
                    Views.SetHeight(linearLayout_links_container, ViewGroup.LayoutParams.MATCH_PARENT);
                }catch (Exception e){
                    ErrorHandler.PrintError(e);
                }
            };
            final Runnable run_buttons_horizontal = () -> {
                try {
                    linearLayout_links_buttons_container.setOrientation(LinearLayout.HORIZONTAL);
                    Views.SetWidth(specials_link_newsletter, 0);
                    Views.SetWidth(specials_link_crazysundays, 0);
                    Views.SetWidth(specials_link_fansonly, 0);
                    Views.SetHeight(linearLayout_links_container, ViewGroup.LayoutParams.WRAP_CONTENT);
                }catch (Exception e){
                    ErrorHandler.PrintError(e);
                }
            };

            int drawable = R.drawable.specials_header_1_row;
            if(portrait){
                // Phones in portrait get the two-row header; tablets and every landscape layout
                // get the one-row header. Both are skipped once a remote banner has been loaded.
                if(!banner_loaded) logo_imageView.setImageResource(Metrics.isTablet ? drawable : R.drawable.specials_header_2_row);
                run_content_vertical.run();
                run_buttons_horizontal.run();
            }else {
                if(!banner_loaded) logo_imageView.setImageResource(R.drawable.specials_header_1_row);
                // Only tablets in landscape put the product and the links side by side with a
                // vertical button column; phones in landscape keep the portrait arrangement.
                if(Metrics.isTablet){
                    run_content_horizontal.run();
                }else {
                    run_content_vertical.run();
                }
                if(Metrics.isTablet){
                    run_buttons_vertical.run();
                }else {
                    run_buttons_horizontal.run();
                }
            }
        }catch (Exception e){
            ErrorHandler.PrintError(e);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Portrait means the width is strictly smaller than the height, e.g. 411 x 731 dp gives
        // true; a square screen is handled as landscape.
        FixViews(newConfig.screenWidthDp < newConfig.screenHeightDp);
    }

    /**
     * Does no back-press handling of its own and always returns false.
     */
    public boolean BackPressed() {
        return false;
    }
}

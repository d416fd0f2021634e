/*
 * Shows the home screen: two banner carousels and a grid of option tiles, filled either from a
 * fresh download of the home XML or from a serialized cache map. onCreateView chooses the source
 * and hands one of the runnables to Threads.RunOnBackground. Either path fills homeBannersTop,
 * homeBannersBottom and homeOptions, then posts run_update_data to the UI thread, which loads the
 * carousels, refreshes the grid and dismisses the loading dialog. GridAdapter reads homeOptions
 * directly, so replacing that field and notifying the adapter is enough to change the grid. Each
 * onPause also starts a background refresh of the options list.
 */
package gr.cyravio.eshop.gr.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.Dialogs;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Serializer;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.views.nvkGridView;
import com.galneno.controls.views.nvkTextView;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.dialogs.LoadingDialog;
import gr.cyravio.eshop.gr.parsers.HomeParser;
import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.statics.FragmentNavigator;
import gr.cyravio.eshop.gr.statics.GAnalytics;
import gr.cyravio.eshop.gr.statics.ImageDownloader;
import gr.cyravio.eshop.gr.statics.RemoteFiles;
import gr.cyravio.eshop.gr.statics.UrlParser;
import gr.cyravio.eshop.gr.structures.ApplicationClass;
import gr.cyravio.eshop.gr.structures.Banner;
import gr.cyravio.eshop.gr.structures.appFragment;
import gr.cyravio.eshop.gr.views.BannerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class HomeFragment extends appFragment
{
    /**
     * Set true at the end of onCreateView even when setup caught an exception; nothing in this
     * class sets it back to false.
     */
    public static  boolean            is_loaded          = false;

    /**
     * Static, so it lasts across instances for the whole process; it forces a download on the
     * first onCreateView whatever the cache state, and is cleared afterwards.
     */
    private static boolean            first_run          = true;
    /**
     * Created in SetInitialArguments; the background runnables dereference these files, so
     * SetInitialArguments must run before onCreateView.
     */
    private        File               serialFile;
    private        File               fragmentFile;
    private        File               optionsFile;
    private        File               optionsSerialFile;

    /**
     * The three lists are replaced as whole objects by the parser or the cache, not merged; null
     * means not loaded yet, and run_update_data and GridAdapter.getCount both test for that.
     */
    public         ArrayList<Banner>  homeBannersTop     = null;
    public         ArrayList<Banner>  homeBannersBottom  = null;
    public         ArrayList<Banner>  homeOptions        = null;
    /**
     * Set only after a successful download and parse, as System.currentTimeMillis() milliseconds.
     */
    public static  long               last_parse         = 0l;

    private        View               viewBase           = null;

    private        BannerView         viewBannersTop     = null;
    private        BannerView         viewBannersBottom  = null;
    private        nvkGridView        viewHomeOptions    = null;

    private		   GridAdapter    	  gridAdapter        = null;
    /**
     * Non-zero only when portrait and landscape give the same column count, in which case
     * FixGridColumns stops recomputing.
     */
    private		   int				  fixed_columns      = 0;
    private        int                grid_image_width   = 0;
    private        int                grid_image_height  = 0;

    @Override
    public void StoreAndDestroy()
    {
        // The adapter is detached before the lists are cleared and the fields are nulled.
        if (viewHomeOptions    != null) viewHomeOptions.setAdapter(null);
        if (homeBannersTop     != null) homeBannersTop.clear();
        if (homeBannersBottom  != null) homeBannersBottom.clear();
        if (homeOptions        != null) homeOptions.clear();
        if (viewBannersTop     != null  ) viewBannersTop.ClearContents();
        if (viewBannersBottom  != null  ) viewBannersBottom.ClearContents();

        viewBase           = null;
        viewBannersTop     = null;
        viewBannersBottom  = null;
        viewHomeOptions    = null;
        homeBannersTop     = null;
        homeBannersBottom  = null;
        homeOptions        = null;
        gridAdapter        = null;
    }

    @Override
    public void SetInitialArguments(Bundle arguments)
    {
        // fragmentFile is assigned inside the argument; the options file path is the home file
        // path with "_options" appended.
        serialFile        = DataManager.SetSerialFile(fragmentFile = new File(LocalFiles.CacheDirectory + "eshop_home.xml"));
        optionsSerialFile = DataManager.SetSerialFile(optionsFile  = new File(fragmentFile.toString() + "_options"));

        this.SetBackstack("home", Strings.getString(R.string.home_fragment_title), "eshopgr://home", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        try
        {
            // Closed by run_update_data, by the failure branches of run_bg_download_xml, or after
            // the fallback from a failed cache read.
            LoadingDialog.Show();

            try
            {
                // If inflation fails, viewBase stays null: ManageViews catches its own failure,
                // FixLayout then throws into the outer catch, and no load is started.
                viewBase = inflater.inflate(R.layout.fragment_home, container, false);
            }
            catch (Exception ex) { ErrorHandler.PrintError(ex); }
            ManageViews();
            FixLayout();

            // Download when this is the first creation in the process or when DataManager asks for
            // a new file for this XML/serial pair; otherwise rebuild from the serialized cache.
            if (first_run || DataManager.ShouldRequestFileFromServer(fragmentFile,serialFile,3600000l))
            {
                Threads.RunOnBackground(run_bg_download_xml);
            }
            else Threads.RunOnBackground(run_bg_read_serial_file);
            // Cleared only after the branch, so the first creation always downloads.
            first_run = false;
        }
        catch (Exception ex) { ErrorHandler.PrintError(ex); }

        is_loaded = true;

        return viewBase;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Repeated once the view exists, so the posted column fix runs against the attached view.
        FixLayout();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        FragmentNavigator.FinilizeAllFragments();

        // Carousel auto-advance is started here and stopped in onPause, so it only runs while the
        // fragment is resumed.
        if (viewBannersTop    != null) viewBannersTop.startAutoChange();
        if (viewBannersBottom != null) viewBannersBottom.startAutoChange();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (viewBannersTop    != null) viewBannersTop.stopAutoChange();
        if (viewBannersBottom != null) viewBannersBottom.stopAutoChange();

        // Every pause starts an options download; the runnable is not cancelled if the fragment
        // goes away.
        Threads.RunOnBackground(run_bg_get_next_options);
    }

    private void ManageViews()
    {
        try
        {
            viewBannersTop    = (BannerView) viewBase.findViewById(R.id.home_pager);

            viewBannersBottom = (BannerView) viewBase.findViewById(R.id.home_pager_bottom);

            viewHomeOptions = (nvkGridView) viewBase.findViewById(R.id.home_grid);
            viewHomeOptions.setDrawingCacheEnabled(false);
            // The wrap style is set before the adapter is attached.
            viewHomeOptions.style = nvkGridView.STYLE.WRAP_CONTENTS;

            // The null list is ignored: the constructor passes its own empty list and the
            // overridden getCount/getView read homeOptions.
            gridAdapter = new GridAdapter(getActivity(), 0, null);
            viewHomeOptions.setAdapter(gridAdapter);

            // The first call computes the columns and may set fixed_columns; if it did, the count
            // is applied again, and if it is still zero the computation runs once more.
            FixGridColumns();
            if (fixed_columns > 0) try { viewHomeOptions.setNumColumns(fixed_columns); } catch (Exception e) {};
            if (fixed_columns <= 0) FixGridColumns();

        }
        catch (Exception ex)
        {
            ErrorHandler.PrintError(ex);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // An orientation change can change the landscape/portrait column count, so the grid is
        // recomputed.
        FixLayout();
    }

    private void FixLayout()
    {
        // Posting with zero delay defers the column fix to a later pass of the view's message
        // queue, after the current layout work.
        viewBase.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                FixGridColumns();
            }
        }, 0);
    }

    private void FixGridColumns()
    {
        try
        {
            // Once the count is the same in both orientations there is nothing to recompute; for
            // example, a tablet whose landscape long edge is at most 800dp gets 2 and 2, so
            // fixed_columns becomes 2.
            if (this.fixed_columns > 0) return;

            // Refreshed before screenWidthDp, screenHeightDp, isPortrait and screenWidth are read
            // below.
            Metrics.getDisplayMetrics();

            int columns = GetColumns(Metrics.isPortrait);
            // GetColumns(true) and GetColumns(false) are the portrait and landscape counts; a
            // phone with a 900dp long edge gets 1 and 2, so fixed_columns stays 0 and each call
            // recomputes.
            int min_columns = GetColumns(true);
            int max_columns = GetColumns(false);

            this.fixed_columns = min_columns > 0 && min_columns == max_columns ? min_columns : 0;
            this.viewHomeOptions.setNumColumns(columns);

            // GetColumns returns at least 1 on every branch, so this cannot divide by zero; a
            // 1080px screen with 2 columns gives 540.
            this.grid_image_width = Metrics.screenWidth / columns;
            this.grid_image_height = (int) this.getResources().getDimension(R.dimen.home_grid_item_height);
        }
        catch (Exception ex)
        {
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * Portrait depends only on isTablet (2 or 1); landscape uses the longer dp side: up to 800dp
     * gives 2 or 1, up to 1280dp gives 3 or 2, and more gives 4 even on phones. For example, a
     * 360x740dp phone in landscape gets 1.
     */
    private int GetColumns(boolean is_portrait)
    {
        int screenWidth  = Metrics.screenWidthDp;
        int screenHeight = Metrics.screenHeightDp;

        // Computed for both orientations but only read by the landscape branch.
        int edge_dp = is_portrait ? Math.min(screenWidth, screenHeight) : Math.max(screenWidth, screenHeight);

        if (is_portrait)
        {
            if (Metrics.isTablet) return 2;
            else return 1;
        }
        else
        {
            if      (edge_dp <=  800) { if (Metrics.isTablet) return 2; else return 1; }
            else if (edge_dp <= 1280) { if (Metrics.isTablet) return 3; else return 2; }
            else                      { return 4; }
        }


    }

    /**
     * Returns false unconditionally; the fragment keeps no back-navigation state of its own.
     */
    public boolean BackPressed()
    {
        return false;
    }

    /**
     * Refreshes the options list. The old options serial file is deleted first, so a stale copy
     * cannot override homeOptions in run_bg_read_serial_file. On success the result goes to
     * HomeParser with true as its second argument.
     */
    private Runnable run_bg_get_next_options = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                try { optionsSerialFile.delete(); } catch (Exception e) {}

                Map<String, String> params = Remote.GetDefaultNameValuePairs();

                boolean downloaded = RemoteFiles.DownloadFile("https://www.store.example/android/catsx_options.php", optionsFile, params);

                // The length test rejects empty and one-byte responses; the network check runs
                // after the download attempt.
                if (downloaded && Remote.isNetworkAvailable() && optionsFile.exists() && optionsFile.canRead() && optionsFile.length() > 1l)
                {
                    new HomeParser().parseXML(optionsFile, true);
                    return;
                }
            }
            catch (Exception ex)
            {
                ErrorHandler.PrintError(ex);
                return;
            }

            // Reached only when the download or its checks failed; both files are removed. An
            // exception returns earlier and leaves optionsFile in place.
            try { optionsFile.delete(); } catch (Exception e) {}
            try { optionsSerialFile.delete(); } catch (Exception e) {}

        }
    };
    
    /**
     * Runs on the UI thread. Each carousel is filled only while it has no contents, so later data
     * does not replace banners already shown. The grid only needs a notify because its adapter
     * reads homeOptions live.
     */
    private Runnable run_update_data = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                if (viewBase           != null    ) viewBase.setVisibility(View.VISIBLE);

                if (viewBannersTop     != null  &&
                   !viewBannersTop.hasContents() &&
                    homeBannersTop     != null   &&
                    homeBannersTop.size() > 0)  viewBannersTop.setContents(homeBannersTop);

                if (viewBannersBottom != null  &&
                   !viewBannersBottom.hasContents() &&
                    homeBannersBottom != null  &&
                    homeBannersBottom.size() > 0)  viewBannersBottom.setContents(homeBannersBottom);

                // gridAdapter is null after StoreAndDestroy, which is why it is tested here.
                if (gridAdapter    != null   ) gridAdapter.notifyDataSetChanged();
            }
            catch (Exception ex)
            {
                ErrorHandler.PrintError(ex);
            }

            // Outside the try, so the loading dialog closes even when updating the views throws.
            LoadingDialog.Dismiss();
        }
    };

    /**
     * Downloads and parses the home XML and publishes the result to the UI. Any failed check shows
     * a no-network dialog whose button exits the application.
     */
    private Runnable run_bg_download_xml = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                // The serialized copy is removed before fetching; the cache is only read by
                // run_bg_read_serial_file, which falls back to this runnable when its read fails.
                serialFile.delete();

                Map<String, String> params = Remote.GetDefaultNameValuePairs();
                boolean downloaded = RemoteFiles.DownloadFile("https://www.store.example/android/catsx.php", fragmentFile, params);

                if (downloaded && Remote.isNetworkAvailable() && fragmentFile.exists() && fragmentFile.canRead() && fragmentFile.length() > 1l)
                {
                    // parseXML returns the parser itself; a null result is handled on the UI
                    // thread below.
                    final HomeParser parser = new HomeParser().parseXML(fragmentFile, false);

                    // The shared list fields are assigned on the UI thread, not on this background
                    // thread, before run_update_data is posted.
                    Runnable transfer_parsed_data = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                // A null parser gets the same treatment as a failed download:
                                // close the loading dialog, then show a dialog whose button exits
                                // the application.
                                if (parser == null)
                                {
                                    LoadingDialog.Dismiss();
                                    Dialogs.DressedMessageBox(getActivity(), R.layout.dialog_message_box, R.string.network_check_connection, R.string.network_no_network, new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            ApplicationClass.ExitApplication();
                                        }
                                    });
                                    return;
                                }

                                last_parse = System.currentTimeMillis();

                                homeBannersTop = parser.homeBannersTop;
                                homeBannersBottom = parser.homeBannersBottom;
                                homeOptions = parser.homeOptions;

                                // Posted rather than called directly, so it runs after this
                                // runnable returns.
                                Threads.RunOnUI(run_update_data);
                            }
                            catch (Exception ex)
                            {
                                ErrorHandler.PrintError(ex);
                            }
                        }
                    };

                    Threads.RunOnUI(transfer_parsed_data);
                }
                else
                {
                    // Failure path: the loading dialog is closed and the rejected download is
                    // deleted before the exit dialog is posted to the UI thread.
                    LoadingDialog.Dismiss();
                    fragmentFile.delete();
                    Runnable wrong_cats = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Dialogs.DressedMessageBox(getActivity(), R.layout.dialog_message_box, R.string.network_check_connection, R.string.network_no_network, new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    ApplicationClass.ExitApplication();
                                }
                            });
                        }
                    };
                    Threads.RunOnUI(wrong_cats);
                }

            }
            catch (Exception ex)
            {
                ErrorHandler.PrintError(ex);
            }
        }
    };

    /**
     * Rebuilds the app state from the serialized map. It refills static lists owned by
     * CatalogueFragment, TabberFragment and DataManager, sets the DataManager contact strings and
     * the analytics sample rate, and fills the three home lists. Any exception, such as a missing
     * key making addAll throw on null or a value of an unexpected type, falls back to a full
     * download.
     */
    private Runnable run_bg_read_serial_file = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                @SuppressWarnings("unchecked")
                Map<String, Object> serial_data = (Map<String, Object>) Serializer.StringToObject(LocalFiles.ReadFileContents(serialFile));

                //noinspection unchecked
                ArrayList catalogues = (ArrayList) serial_data.get("catalogue");
                // Clear-then-addAll keeps the same list objects that other code already holds,
                // rather than swapping in new ones.
                CatalogueFragment.grid_items.clear();
                CatalogueFragment.grid_items.addAll(catalogues);

                //noinspection unchecked
                ArrayList delivery_methods = (ArrayList) serial_data.get("delivery_methods");
                DataManager.deliveryMethods.clear();
                DataManager.deliveryMethods.addAll(delivery_methods);

                //noinspection unchecked
                ArrayList payment_methods = (ArrayList) serial_data.get("payment_methods");
                DataManager.paymentMethods.clear();
                DataManager.paymentMethods.addAll(payment_methods);

                //noinspection unchecked
                ArrayList payment_banks = (ArrayList) serial_data.get("payment_banks");
                DataManager.paymentBanks.clear();
                DataManager.paymentBanks.addAll(payment_banks);

                //noinspection unchecked
                ArrayList credit_types = (ArrayList) serial_data.get("credit_types");
                DataManager.creditTypes.clear();
                DataManager.creditTypes.addAll(credit_types);


                //noinspection unchecked
                ArrayList push_categories = (ArrayList) serial_data.get("push_categories");
                // The push categories go through DataManager.UpdatePushCategories with false
                // rather than a direct clear-and-copy.
                DataManager.UpdatePushCategories(push_categories, false);


                //noinspection unchecked
                ArrayList tabber_items = (ArrayList) serial_data.get("tabber_items");
                TabberFragment.tabberItems.clear();
                TabberFragment.tabberItems.addAll(tabber_items);

                //noinspection unchecked
                homeBannersTop = (ArrayList<Banner>) serial_data.get("home_banners_top");

                //noinspection unchecked
                homeBannersBottom = (ArrayList<Banner>) serial_data.get("home_banners_bottom");

                //noinspection unchecked
                homeOptions = (ArrayList<Banner>) serial_data.get("home_options");

                //noinspection unchecked
                ArrayList associated_apps = (ArrayList) serial_data.get("associated_apps");
                DataManager.associatedApps.clear();
                DataManager.associatedApps.addAll(associated_apps);

                // A missing key leaves the field null; a value that is not a String throws
                // ClassCastException and triggers the download fallback.
                DataManager.COMPANY_DEPENDED_PHONE        = (String)  serial_data.get("company_depended_phone");
                DataManager.COMPANY_DEPENDED_FAX          = (String)  serial_data.get("company_depended_fax");
                DataManager.COMPANY_DEPENDED_EMAIL_ORDERS = (String)  serial_data.get("company_depended_email_orders");
                DataManager.COMPANY_DEPENDED_EMAIL_SALES  = (String)  serial_data.get("company_depended_email_sales");
                DataManager.COMPANY_DEPENDED_EMAIL_SERVICE= (String)  serial_data.get("company_depended_email_service");

                // The value must be stored as a Double; any other type throws and leads to a fresh
                // download.
                GAnalytics.sample_rate                    = (Double)  serial_data.get("analytics_percent");


                // When a separately refreshed options file exists, only its home_options replaces
                // the list from the main cache.
                if (optionsSerialFile.exists())
                {
                    try
                    {
                        serial_data = (Map<String, Object>) Serializer.StringToObject(LocalFiles.ReadFileContents(optionsSerialFile));
                        // Failures here are caught locally, so a bad options file keeps the main
                        // cache's options instead of forcing a download.
                        if (serial_data != null) homeOptions = (ArrayList<Banner>) serial_data.get("home_options");
                    }
                    catch (Exception ex)
                    {
                        ErrorHandler.PrintError(ex);
                    }
                }


                Threads.RunOnUI(run_update_data);
            }
            catch (Exception ex)
            {
                ErrorHandler.PrintError(ex);
                // The cache was unreadable or incomplete, so the data is fetched from the server
                // instead.
                Threads.RunOnBackground(run_bg_download_xml);
            }
        }
    };

    /**
     * Builds one tile per entry of the enclosing fragment's homeOptions. Type "1" items get a
     * layout with title, prices, promo and an id image; other items get an image with a button.
     * Both layouts share the badge, background colour and click handling.
     */
    private class GridAdapter extends ArrayAdapter<Banner>
    {
        private LayoutInflater layoutInflater;

        public GridAdapter(Context context, int textViewResourceId, ArrayList<Banner> objects)
        {
            // The base class gets a private empty list, and the objects argument is ignored;
            // counts and items come from homeOptions through the overrides.
            super(context, textViewResourceId, new ArrayList<Banner>());
            // The inflater comes from getActivity(), so the adapter must be built while the
            // fragment is attached.
            this.layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount()
        {
            // Zero while homeOptions is null, which is the case before loading and after
            // StoreAndDestroy.
            return homeOptions != null ? homeOptions.size() : 0;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent)
        {
            View view = convertView;

            try
            {
                final Banner item = homeOptions.get(pos);

                // A recycled view is emptied and a new view is inflated every time; convertView is
                // never returned for reuse.
                if (convertView != null) ((ViewGroup) convertView).removeAllViews();
                view = null;

                ImageView image;
                ImageView id_image;

                // Only the exact string "1" selects the detailed layout; null and any other value
                // select the simple one.
                if (Strings.NullToEmpty(item.type).equals("1"))
                {
                    view = this.layoutInflater.inflate(R.layout.fragment_home_grid_item_type_1, parent, false);

                    image = (ImageView) view.findViewById(R.id.home_grid_item_image);

                    nvkTextView title = (nvkTextView) view.findViewById(R.id.home_grid_item_title);
                    title.setText(item.item_title);
                    // Each optional text is hidden when its field is null.
                    title.setVisibility( item.item_title != null ? View.VISIBLE : View.GONE);
                    title.SetStroke(Color.WHITE, Metrics.DIPS_02);

                    LinearLayout.LayoutParams params_title = (LinearLayout.LayoutParams) title.getLayoutParams();
                    // The title and the spacer share one row, split by weights that sum to 1: a
                    // title_width of 0.6 leaves 0.4 for the spacer.
                    params_title.weight = item.title_width;

                    View title_rest = view.findViewById(R.id.home_grid_item_title_rest);
                    LinearLayout.LayoutParams params_title_rest = (LinearLayout.LayoutParams) title_rest.getLayoutParams();
                    params_title_rest.weight = 1f - item.title_width;

                    title.requestLayout();

                    TextView oldPrice = (TextView) view.findViewById(R.id.home_grid_item_price_old);
                    // #PRICE# in the string resource is replaced with the value; a null price
                    // becomes an empty string, and the view is hidden anyway.
                    oldPrice.setText(getString(R.string.price_from).replace("#PRICE#", Strings.NullToEmpty(item.old_price)));
                    oldPrice.setVisibility( item.old_price != null ? View.VISIBLE : View.GONE);

                    TextView priceLast30 = (TextView) view.findViewById(R.id.home_grid_item_price_last_30);
                    priceLast30.setText(getString(R.string.price_last_30).replace("#PRICE#", Strings.NullToEmpty(item.price_last_30)));
                    priceLast30.setVisibility( item.price_last_30 != null ? View.VISIBLE : View.GONE);

                    TextView price = (TextView) view.findViewById(R.id.home_grid_item_price);
                    price.setText(item.price);
                    price.setVisibility(item.price != null ? View.VISIBLE : View.GONE);

                    TextView promo = (TextView) view.findViewById(R.id.home_grid_item_promo);
                    promo.setText(item.promo);
                    // The promo uses INVISIBLE rather than GONE, so its space stays reserved when
                    // it is absent.
                    promo.setVisibility(item.promo != null ? View.VISIBLE : View.INVISIBLE);

                    id_image = (ImageView) view.findViewById(R.id.home_grid_item_id_image);
                    // The four known ids match case-insensitively and get bundled drawables.
                    // Otherwise an item with a title_image gets an empty placeholder, which the
                    // download below fills, and an item without one hides the view.
                    if      (Strings.NullToEmpty(item.id).equalsIgnoreCase("specials"))      id_image.setImageResource(R.drawable.home_option_type_specials);
                    else if (Strings.NullToEmpty(item.id).equalsIgnoreCase("crazysundays"))  id_image.setImageResource(R.drawable.home_option_type_crazy);
                    else if (Strings.NullToEmpty(item.id).equalsIgnoreCase("newsletter"))    id_image.setImageResource(R.drawable.home_option_type_newsletter);
                    else if (Strings.NullToEmpty(item.id).equalsIgnoreCase("zen10"))         id_image.setImageResource(R.drawable.home_option_type_zen10);
                    else if (!Strings.isEmptyOrNull(item.title_image)) id_image.setImageResource(R.drawable.empty);
                    else id_image.setVisibility(View.GONE);

                    LinearLayout.LayoutParams params_image = (LinearLayout.LayoutParams) image.getLayoutParams();
                    // The image and its spacer are split the same way as the title, using
                    // image_width and 1 - image_width.
                    params_image.weight = item.image_width;

                    View image_rest = view.findViewById(R.id.home_grid_item_image_rest);
                    LinearLayout.LayoutParams params_image_rest = (LinearLayout.LayoutParams) image_rest.getLayoutParams();
                    params_image_rest.weight = 1f - item.image_width;

                    image.requestLayout();
                }
                else
                {
                    view = this.layoutInflater.inflate(R.layout.fragment_home_grid_item, parent, false);
                    image = (ImageView) view.findViewById(R.id.home_grid_item_image);
                    image.setScaleType(item.GetScaleType());

                    TextView button = (TextView) view.findViewById(R.id.home_grid_item_button);
                    button.setText(item.button);
                    button.setVisibility(item.button != null ? View.VISIBLE : View.GONE);

                    // Null here skips the title-image download below for this layout.
                    id_image = null;
                }

                // Both layouts must contain this id, since the badge code below runs for every
                // item type.
                ImageView badge = (ImageView) view.findViewById(R.id.home_grid_item_badge);

                // Download main image
                if (item.image             != null) ImageDownloader.DownloadImage(item.image,          image, 0, true);
                else if (item.image_resource != 0 ) ImageDownloader.DownloadImage(item.image_resource, image, 0, true);

                // Download small title image
                if (id_image != null && item.title_image != null) ImageDownloader.DownloadImage(item.title_image,    id_image, 0, true);

                // Badge code
                item.FixBadge();
                // FixBadge runs first so that showBadge reflects the item's current state before
                // it is read here.
                if (item.showBadge && !Strings.isEmptyOrNull(item.badge))
                {
                    badge.setVisibility(View.VISIBLE);
                    ImageDownloader.DownloadImage(item.badge, badge, 0, true);
                }
                else
                {
                    badge.setVisibility(View.INVISIBLE);
                }
                
                // A back_color of -1 means the layout's own background is kept.
                if (item.back_color != -1) view.setBackgroundColor(item.back_color);

                view.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        try
                        {
                            // The badge version is saved on each click, before the link is opened;
                            // an item without a link only saves the version.
                            item.SaveBadgeVersion();
                            if (item.link != null) UrlParser.ParseLink(item.link);
                        }
                        catch (Exception ex)
                        {
                            ErrorHandler.PrintError(ex);
                        }
                    }
                });

                return view;
            }
            catch (Exception ex)
            {
                ErrorHandler.PrintError(ex);
            }
            return view;
        }
    }
}

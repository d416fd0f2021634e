/*
 * Shows the status of one order, fetched by its id and rebuilt as a list of steps and a grid of
 * ordered products. SetInitialArguments reads the id and any extra bundle entries; onCreateView
 * shows a loading dialog, inflates the layout and starts run_bg_request_data on a background
 * thread. That task requests XML with the id and extras as parameters, parses it into the shared
 * order field through parseXML, and builds the step views off the UI thread. It then posts to the
 * UI thread either a pop back on failure or the filling of code, status, steps and product grid,
 * followed by dismissing the dialog. DATA_ID and DATA_EXTRA must be set before onCreateView runs,
 * since the background request reads them.
 */
package gr.cyravio.eshop.gr.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.sax.Element;
import android.sax.RootElement;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.statics.Views;
import com.galneno.controls.views.nvkGridView;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.dialogs.BasketDialog;
import gr.cyravio.eshop.gr.dialogs.CopyItemDialog;
import gr.cyravio.eshop.gr.dialogs.LoadingDialog;
import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.statics.FragmentNavigator;
import gr.cyravio.eshop.gr.statics.GAnalytics;
import gr.cyravio.eshop.gr.statics.ImageDownloader;
import gr.cyravio.eshop.gr.statics.RemoteFiles;
import gr.cyravio.eshop.gr.statics.UrlParser;
import gr.cyravio.eshop.gr.structures.ApplicationClass;
import gr.cyravio.eshop.gr.structures.Order;
import gr.cyravio.eshop.gr.structures.Product;
import gr.cyravio.eshop.gr.structures.appFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.SAXException;

public class OrderFragment extends appFragment {
    /**
     * Used both as the bundle key for the order id and as the query parameter name sent with the
     * request.
     */
    public static final String PARAM_ID = "id";
    private View         viewBase;
    private nvkGridView  viewGrid;
    private GridAdapter  adapterGrid;
    /**
     * Handed to DataManager.HandleFragmentBundles with the id key excluded; every non-null key it
     * holds is later copied into the request parameters.
     */
    private Map<String, String> DATA_EXTRA = new HashMap<>();
    /**
     * Appended unchanged after the id when the backstack link is built.
     */
    private String              DATA_EXTRA_STRING;

    /**
     * Replaced by parseXML on the background thread and read by GridAdapter, the UI update and the
     * click handlers; set to null by StoreAndDestroy, which is why those handlers check it for
     * null.
     */
    private Order   order;
    private String  DATA_ID;

    @Override
    public void OnFinish() {
        super.OnFinish();
        StoreAndDestroy();
    }

    @Override
    public void StoreAndDestroy() {
        // Detaching the adapter first stops the grid from calling getView, which reads order,
        // after the fields below are cleared.
        if (viewGrid != null) viewGrid.setAdapter(null);
        viewBase = null;
        viewGrid = null;
        adapterGrid = null;
        order = null;
    }

    @Override
    public void SetInitialArguments(Bundle arguments) {
        // A missing bundle or key leaves DATA_ID as it was; a null value for the key becomes an
        // empty string through NullToEmpty.
        if(arguments != null) {
            if(arguments.containsKey(PARAM_ID)){
                DATA_ID = Strings.NullToEmpty(arguments.getString(PARAM_ID));
            }
        }

        // Without an id, navigation pops back at once and the return skips building the extras and
        // the backstack entry.
        if(Strings.isEmptyOrNull(DATA_ID)){
            FragmentNavigator.popBack(); return;
        }

        DATA_EXTRA_STRING = DataManager.HandleFragmentBundles(arguments, DATA_EXTRA, new String[] {PARAM_ID});
        SetBackstack("order", Strings.getString(R.string.order_fragment_title), "eshopgr://order/id=" +DATA_ID+ DATA_EXTRA_STRING, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        try {
            // Dismissed only by the UI-thread step that run_bg_request_data posts, on both its
            // failure and success paths.
            LoadingDialog.Show();
            try {
                // If inflation throws, viewBase stays null; the lookups in ManageViews then fail
                // inside its own catch and a null view is returned.
                viewBase = inflater.inflate(R.layout.fragment_order, container, false);
            }catch (Exception ex) {ErrorHandler.PrintError(ex); }

            ManageViews();

            // The request runs off the UI thread; results come back through Threads.RunOnUI inside
            // the runnable.
            Threads.RunOnBackground(run_bg_request_data);
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
        return viewBase;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public boolean BackPressed() {
        return false;
    }

    private void ManageViews() {
        try {
            viewGrid =  viewBase.findViewById(R.id.order_product_list);
            viewGrid.style = nvkGridView.STYLE.WRAP_CONTENTS;

            TextView contact = viewBase.findViewById(R.id.order_contact);
            // Placeholders in the contact text are replaced: the phone becomes a tel link whose
            // visible text drops "+30", the fax stays plain text with "+30" dropped, and the email
            // becomes a mailto link. For example "+302101234567" is shown as "2101234567" while
            // the link keeps the full number.
            contact.setText(Html.fromHtml(
                    getString(R.string.order_contact)
                            .replace("#COMPANY_DEPENDED_PHONE#", "<a href=\"tel://"+DataManager.COMPANY_DEPENDED_PHONE+"\">"+DataManager.COMPANY_DEPENDED_PHONE.replace("+30", "")+"</a>")
                            .replace("#COMPANY_DEPENDED_FAX#", DataManager.COMPANY_DEPENDED_FAX.replace("+30", ""))
                            .replace("#COMPANY_DEPENDED_EMAIL_ORDERS#", "<a href=\"mailto:"+DataManager.COMPANY_DEPENDED_EMAIL_ORDERS+"\">"+ DataManager.COMPANY_DEPENDED_EMAIL_ORDERS+"</a>") ));
            // Without LinkMovementMethod the tel and mailto anchors are rendered but do not react
            // to taps.
            contact.setMovementMethod(  LinkMovementMethod.getInstance() );

            // Repeat adds each ordered product to the basket with its ordered quantity, sends one
            // cart event for the whole list and opens checkout; before the order loads, or when it
            // has no products, a tap does nothing.
            viewBase.findViewById(R.id.order_repeat).setOnClickListener(view -> {
                try {
                    if(order != null && order.products != null && order.products.size() != 0){
                        for (Product p : order.products) {
                            DataManager.AddToBasket(p, p.quantity, false);
                        }
                        GAnalytics.SendCartEvent(ApplicationClass.context, order.products, true);
                        FragmentNavigator.showFragment("checkout");
                    }else return;
                } catch (Exception ex){
                    ErrorHandler.PrintError(ex);
                }
            });

            // A long press copies the order id; the null check covers presses before loading
            // finishes and after StoreAndDestroy.
            viewBase.findViewById(R.id.order_code).setOnLongClickListener(view -> {
                if(order != null) order.CopyId();
                return true;
            });
        } catch (Exception ex){ ErrorHandler.PrintError(ex);}
    }

    /**
     * Although the constructor receives a list, getCount and getView read order.products directly,
     * so rows follow whatever list the latest parse produced.
     */
    private class GridAdapter extends ArrayAdapter<Product> {
        private LayoutInflater  layoutInflater;
        private int             layoutId;
        public GridAdapter(Context context, int textViewResourceId, ArrayList<Product> objects) {
            super(context, textViewResourceId, objects);
            layoutInflater  = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layoutId        = R.layout.grid_item_product_with_quantity;
        }

        @Override
        public int getCount() {
            // Reports no rows before the first successful load and after StoreAndDestroy clears
            // order.
            if(order == null || order.products == null) return 0;
            else return order.products.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            try {
                // Each bind stamps the row index onto the product it shows.
                final Product product    = order.products.get(position);
                product.position        = position;
                Product.ViewHolder holder;

                // Holder pattern: a new holder and a fresh inflation only when there is no
                // recycled view; recycled rows take their holder back from the tag
                // R.string.tag_viewholder.
                if (convertView == null)       holder = new Product.ViewHolder();
                else                    holder = (Product.ViewHolder)convertView.getTag(R.string.tag_viewholder);

                if (convertView == null) {
                    convertView = layoutInflater.inflate( layoutId, parent, false );
                    holder.FindViewsWithQuantity(convertView);
                    convertView.setTag(R.string.tag_viewholder, holder);
                }

                // Uses the first image URL when it exists and is non-empty; otherwise the overload
                // taking the number 0 is called for the same image view.
                if(product.images != null && product.images.length > 0 && !Strings.isEmptyOrNull(product.images[0]))
                    ImageDownloader.DownloadImage(product.images[0],  holder.viewImage, 0,true);
                else
                    ImageDownloader.DownloadImage(0,  holder.viewImage, 0,true);


                holder.viewTitle.setText(product.title);
                holder.viewCategory.setText(product.category);
                holder.viewAvailability.setText(product.availability);
                holder.viewPrice.setText(DataManager.fixPrice(product.price, true));
                // INVISIBLE rather than GONE keeps the price's space in the row when the price is
                // null.
                holder.viewPrice.setVisibility(product.price == null ? View.INVISIBLE : View.VISIBLE);
                holder.viewPer.setText(product.id);
                holder.viewRating.setImageResource(product.GetRatingImageId());
                // Concatenation with an empty string turns the int quantity into text, since an
                // int passed to setText is taken as a resource id.
                holder.viewQuantity.setText(""+product.quantity);

                holder.viewAddToBasket.setOnClickListener(view -> {
                    try {
                        // The product goes to the basket only when it has a price that is not the
                        // exhausted string; BasketDialog then opens for that product.
                        if (product != null && product.price != null && !product.price.equals(getString(R.string.exhausted))) {
                            DataManager.AddToBasket(product);
                            new BasketDialog(getActivity(), product);
                        }
                    } catch (Exception ex) { ErrorHandler.PrintError(ex); }
                });

                convertView.setOnClickListener(v -> {
                    try {
                        String colonName = Strings.isEmptyOrNull(product.oem) ? "" : "&oem="+product.oem;
                        String link =  Strings.isEmptyOrNull(product.link) ?  "eshopgr://product/id="+product.id + colonName : product.link;
                        UrlParser.ParseLink( link );
                    }catch (Exception ex){ ErrorHandler.PrintError(ex); }
                });
                convertView.setOnLongClickListener(v -> {
                    // A long press opens CopyItemDialog with the product's id and title, anchored
                    // to the pressed row.
                    if (product != null) new CopyItemDialog(getActivity(), product.id, product.title, v);
                    return true;
                });
            } catch (Exception ex) { ErrorHandler.PrintError(ex); }
            return convertView;
        }
    };

    private final Runnable run_bg_request_data  = () -> {
        try {
            // The activity is read once at the start; this inflater later builds the step views on
            // this thread.
            final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Prepares a looper on this background thread before views are created on it below.
            Threads.PrepareLooper();
            // Starts as true, so any exception before the assignment further down counts as
            // failure and ends in a pop back.
            boolean hasError = true;
            LinearLayout layoutSteps = null;

            try {
                //---------------------------------------------------
                // Make the call
                //---------------------------------------------------
                Map<String, String> GET = Remote.GetDefaultNameValuePairs();
                // Extras are put after the id, so an extra whose key matches a default parameter
                // replaces that default.
                GET.put(PARAM_ID, DATA_ID);

                if(DATA_EXTRA != null && DATA_EXTRA.size() > 0){
                    for (String ext : DATA_EXTRA.keySet()) if(ext != null)  GET.put(ext, DATA_EXTRA.get(ext));
                }

                String             xml          = RemoteFiles.GetRemoteData("https://www.store.example/android/status.php", GET);
                // The response counts as failed when it is null or empty, equals the downloader's
                // error marker, or the network is unavailable; only otherwise is it parsed.
                boolean            failed       = Strings.NullToEmpty(xml).equals("") || Strings.NullToEmpty(xml).equals("#!DOWNLOADER_ERROR!#") || Remote.isNetworkAvailable() == false;
                // parseXML replaces order even when it returns false.
                if(!failed)                     failed = parseXML(xml) == false;

                //---------------------------------------------------
                // Build the step views
                //---------------------------------------------------
                if(!failed) {
                    // Step views are created here off the UI thread and attached to the layout
                    // later on the UI thread.
                    layoutSteps = new LinearLayout(getActivity());
                    layoutSteps.setOrientation(LinearLayout.VERTICAL);
                    // Each step array holds the title in slot 0 and the status in slot 1, as
                    // filled by parseXML.
                    for (String[] step: order.steps) {
                        View view = inflater.inflate(R.layout.fragment_order_step_item, layoutSteps, false);
                        layoutSteps.addView(view,  Views.newLayoutParams_Match_Wrap());

                        ((TextView) view.findViewById(R.id.order_step_item_title)).setText(step[0]);
                        ((TextView) view.findViewById(R.id.order_step_item_status)).setText(step[1]);
                        // The divider shows on every step but the first, since the count is 1
                        // right after the first add; for the third step the count is 3, so it is
                        // visible.
                        view.findViewById(R.id.order_step_item_divider).setVisibility( layoutSteps.getChildCount() > 1 ? View.VISIBLE : View.GONE );

                    }
                }
                hasError = failed;
            } catch (Exception ex){    ErrorHandler.PrintError(ex); }

            //---------------------------------------------------
            // Update UI
            //---------------------------------------------------
            try {
                // Copied into final locals so the UI lambda can capture them.
                final boolean                   hasData = !hasError;
                final LinearLayout finalLayoutSteps = layoutSteps;
                Threads.RunOnUI(() -> {
                    //---------------------------------------------------
                    // Leave on failure
                    //---------------------------------------------------
                    if (hasData == false ) {
                        LoadingDialog.Dismiss();
                        FragmentNavigator.popBack();
                        return;
                    }

                    //---------------------------------------------------
                    // Fill the views
                    //---------------------------------------------------
                    try {

                        ((TextView) viewBase.findViewById(R.id.order_code)).setText(DATA_ID);
                        ((TextView) viewBase.findViewById(R.id.order_status)).setText(order.status);

                        if(finalLayoutSteps != null) {
                            // addView throws when the child already has a parent, so the step
                            // layout is detached first.
                            if(finalLayoutSteps.getParent() != null) ((ViewGroup)finalLayoutSteps.getParent()).removeView(finalLayoutSteps);

                            LinearLayout layout = viewBase.findViewById(R.id.order_step_list);

                            layout.removeAllViews();
                            layout.addView(finalLayoutSteps, Views.newLayoutParams_Match_Wrap());
                        }

                        // The first load creates and sets the adapter; later loads only notify it,
                        // and getCount then reads the new order.products.
                        if(adapterGrid == null) {
                            adapterGrid = new GridAdapter(getActivity(), R.layout.grid_item_product_with_quantity, order.products);
                            viewGrid.setAdapter(adapterGrid);
                        } else {
                            adapterGrid.notifyDataSetChanged();
                        }

                        // Scrolls back to the top in a second, delayed UI task; any error it
                        // raises is ignored.
                        Threads.RunOnUI(() -> { try { ((ScrollView)viewBase.findViewById(R.id.fragment_scroll)) .smoothScrollTo(0,0); } catch (Exception ex) { } }, 100);

                        //---------------------------------------------------
                        // Impression Detail for analytics
                        //---------------------------------------------------
                        if(order.products != null && order.products.size() > 0) GAnalytics.SendImpressions(getActivity(), getString(R.string.ga_impressions_order),  order.products);
                    } catch (Exception ex){    ErrorHandler.PrintError(ex);        }

                    // Runs after the fill block's catch, so the dialog also closes when filling
                    // the views throws.
                    LoadingDialog.Dismiss();
                });
            } catch (Exception ex){ ErrorHandler.PrintError(ex); }
        } catch (Exception ex){ ErrorHandler.PrintError(ex); }
    };

    /**
     * Resets order with empty lists, registers android.sax listeners under the "order" root, then
     * parses, returning true on success. One-element arrays hold the product and step being read,
     * because the lambdas can only capture effectively final references.
     */
    private boolean parseXML(String xml) {
        order = new Order();
        order.products          = new ArrayList<>();
        order.steps             = new ArrayList<>();

        // Blank input returns false but still leaves the freshly reset, empty order in place.
        if( Strings.NullToEmpty(xml).trim().equals("")){
            Log.e("PARSER", "EMPTY XML - ORDER");
            return false;
        }

        final Product[]             PRODUCT    = new Product[] { null };
        final String[][]            STEP       = new String[][] { null };

        RootElement root                        = new RootElement("order");
        // Empty text from any element is stored as null through EmptyToNull; katastasi fills
        // status_code and report fills the status shown on screen.
        Element katastasi               = root.getChild("katastasi");           katastasi.setEndTextElementListener(value                      -> {    order.status_code             = Strings.EmptyToNull(value);     });
        Element report                  = root.getChild("report");                report.setEndTextElementListener(value                      -> {    order.status                     = Strings.EmptyToNull(value);    });

        // Each <steps> start replaces the list, so only steps inside the last such element remain.
        Element steps                   = root.getChild("steps");        steps.setStartElementListener(attrs    -> {    order.steps = new ArrayList<>();                });
        // A step's array is created at its start and appended at its end; the child elements fill
        // its slots in whatever order they appear.
        Element step                    = steps.getChild("step");      step.setStartElementListener(attrs    -> {    STEP[0] = new String[2];    });      step.setEndElementListener(() -> {    order.steps.add(  STEP[0] );  });
        Element step_status             = step.getChild("step_status");                                    step_status.setEndTextElementListener(value                      -> {    STEP[0][1]              = Strings.EmptyToNull(value);     });
        Element step_title              = step.getChild("step_title");                                      step_title.setEndTextElementListener(value                      -> {    STEP[0][0]              = Strings.EmptyToNull(value);     });

        // As with steps, each <products> start replaces the product list.
        Element products                = root.getChild("products");        products.setStartElementListener(attrs    -> {    order.products = new ArrayList<>();                });
        Element product                 = products.getChild("product");        product.setStartElementListener(attrs    -> {    PRODUCT[0]      = new Product();                 });
        Element id                      = product.getChild("id");            id.setEndTextElementListener(value        -> {    PRODUCT[0].id                        = Strings.EmptyToNull(value);    });
        Element oem                     = product.getChild("oem");      oem.setEndTextElementListener(value        -> {    PRODUCT[0].oem                        = Strings.EmptyToNull(value);    });
        Element title                   = product.getChild("title");        title.setEndTextElementListener(value        -> {    PRODUCT[0].title                        = Strings.EmptyToNull(value);    });
        Element developer               = product.getChild("developer");    developer.setEndTextElementListener(value        -> {    PRODUCT[0].developer                        = Strings.EmptyToNull(value);    });
        Element category                = product.getChild("category");        category.setEndTextElementListener(value        -> {    PRODUCT[0].category                  = Strings.EmptyToNull(value);    });
        Element price                   = product.getChild("price");
        // Quantity is parsed only when non-empty; a value that is not an integer is ignored and
        // the product keeps its prior quantity.
        Element quantity                = product.getChild("quantity");      quantity.setEndTextElementListener(value        -> {   if(Strings.isEmptyOrNull(value) == false) try { PRODUCT[0].quantity          = Integer.parseInt(value);     } catch (Exception ex) {} });
        price.setEndTextElementListener(value        -> {    PRODUCT[0].price                     = Strings.EmptyToNull(value);    });
        // Availability text goes through the product's FixAvailabilityText before it is stored.
        Element availability            = product.getChild("avail");availability.setEndTextElementListener(value        -> {    PRODUCT[0].availability                  = PRODUCT[0].FixAvailabilityText(Strings.EmptyToNull(value));    });
        Element image                   = product.getChild("image");
        Element link                    = product.getChild("link");      link.setEndTextElementListener(value        -> {    PRODUCT[0].link                              = Strings.EmptyToNull(value);    });
        Element rating                  = product.getChild("rating_number");
        Element max_quantity            = product.getChild("max_quantity");

        // At each product end, FixFloatPrices runs and the product is appended to the list.
        product.setEndElementListener(()                            -> {    if(PRODUCT[0] != null) {    PRODUCT[0].FixFloatPrices();    order.products.add(PRODUCT[0]);    }     });
        // A rating or max_quantity that fails to parse is ignored, leaving the field unchanged.
        rating.setEndTextElementListener(value      -> { try { PRODUCT[0].rating  = Integer.parseInt(value); } catch (Exception ex) {} });
        max_quantity.setEndTextElementListener(value   -> { try { PRODUCT[0].max_quantity = Integer.parseInt(value); } catch (Exception ex) {} });

        // A non-empty image becomes a one-element images array; an empty one calls SetImageForList
        // instead.
        image.setEndTextElementListener(value         -> {
            if(!Strings.isEmptyOrNull(value)) PRODUCT[0].images = new String[] { value };
            else                                PRODUCT[0].SetImageForList();
        });

        try {
            Xml.parse(xml, root.getContentHandler());
            int total = order.products.size();

            // Products that had no image element at all also get SetImageForList after parsing.
            for (int x=0; x < total; x++) if(order.products.get(x).images == null || order.products.get(x).images.length <= 0) order.products.get(x).SetImageForList();
            return true;
        } catch (Exception e) {
            ErrorHandler.PrintError(e);

            // Only SAX errors also post the raw XML, prefixed with UNIQUE_TAG, and log it; every
            // failure returns false.
            if(e instanceof SAXException) {
                ErrorHandler.PostError(e, Strings.NullToEmpty(UNIQUE_TAG) + "\n" + xml);
                com.galneno.controls.statics.Log.e("XML", "ORDER XML: " + xml);
            }

            return false;
        }
    }
}

/*
 * Loads one shop product, by id and optional oem, and renders it: image pager, prices, description
 * web views, reviews, related-product grid, stickers and a variant selector. SetInitialArguments
 * must run first, because it derives the cache files, backstack entry and deep links from the
 * arguments. onCreateView then wires the views and starts one of two background paths.
 * run_bg_download_xml fetches the XML, and parseXML builds a Product and serializes it to
 * serialFile; run_bg_read_serial_file restores that saved map instead. Both paths hand off to
 * run_update_data on the UI thread, which fills the views from the shared product field. Choosing
 * another variant calls ReloadSupcode to rerun the same pipeline for a new id, and StoreAndDestroy
 * afterwards leaves the view fields and product null.
 */
package gr.cyravio.eshop.gr.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.text.Html;
import android.util.TypedValue;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.Animations;
import com.galneno.controls.statics.Dialogs;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Log;
import com.galneno.controls.statics.Media;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Serializer;
import com.galneno.controls.statics.Share;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.statics.Toasts;
import com.galneno.controls.statics.Views;
import com.galneno.controls.views.TextViewUtils;
import com.galneno.controls.views.nvkGridView;
import com.galneno.controls.views.nvkTextView;
import com.galneno.controls.views.nvkWebView;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.dialogs.AddReviewDialog;
import gr.cyravio.eshop.gr.dialogs.BasketDialog;
import gr.cyravio.eshop.gr.dialogs.CopyItemDialog;
import gr.cyravio.eshop.gr.dialogs.ImageWebDialog;
import gr.cyravio.eshop.gr.dialogs.LoadingDialog;
import gr.cyravio.eshop.gr.dialogs.LoginDialog;
import gr.cyravio.eshop.gr.dialogs.PriceOldDetailsDialog;
import gr.cyravio.eshop.gr.dialogs.SendEmailDialog;
import gr.cyravio.eshop.gr.dialogs.WebDialog;
import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.statics.FragmentNavigator;
import gr.cyravio.eshop.gr.statics.GAnalytics;
import gr.cyravio.eshop.gr.statics.ImageDownloader;
import gr.cyravio.eshop.gr.statics.RemoteFiles;
import gr.cyravio.eshop.gr.statics.UrlParser;
import gr.cyravio.eshop.gr.structures.ApplicationClass;
import gr.cyravio.eshop.gr.structures.ComboItem;
import gr.cyravio.eshop.gr.structures.Link;
import gr.cyravio.eshop.gr.structures.Product;
import gr.cyravio.eshop.gr.structures.Review;
import gr.cyravio.eshop.gr.structures.appFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Every listener and runnable below reads the shared fields of this class rather than capturing
 * values. A click or a background callback therefore sees whichever product is current at that
 * moment, or null after StoreAndDestroy.
 */
@SuppressWarnings({"deprecation", "ConstantConditions"})
public class ProductFragment extends appFragment
{
    // Root of the inflated layout. ManageViews looks up the other view fields inside it, and
    // StoreAndDestroy sets all of them back to null.
    private View viewBase;
    private ScrollView viewBaseScroll;
    private ViewPager viewImages;
    private TextView viewDescriptionHandler, viewReviewsHandler;
    private nvkGridView viewGrid;
    private GridAdapter gridAdapter;
    private ViewPagerAdapter viewImagesAdapter;

    // The product on screen. parseXML assigns it on a background thread and
    // run_bg_read_serial_file restores it. run_update_data, both adapters and the click handlers
    // read it. It is null before a load, after a parse exception and after StoreAndDestroy.
    private Product product;
    // viewPagerHeight is the image strip height and sectionHeight the collapsed description
    // height. reviewsHeight is the collapsed reviews height and reviewsFullHeight the last
    // measured full height of the reviews list. pageReviews counts the extra comment pages fetched
    // so far; FixReviews collapses the list only while it is 0.
    private int viewPagerHeight, sectionHeight, pageReviews = 0, reviewsFullHeight, reviewsHeight;
    // Set when a batch of comments reached six. It decides whether FixReviews shows the "more
    // reviews" button.
    private boolean has_more_reviews = false;

    // These keys are read from the fragment arguments, and they are also used as request parameter
    // names and deep-link keys.
    public static final String PARAM_ID = "id";
    public static final String PARAM_OEM = "oem";
    // Tag placed on the "more reviews" button. FixReviews removes every other child of the reviews
    // list, so this tag is what keeps that button in place.
    public static final String TAG_MORE_REVIEWS = "#MORE_REVIEWS#";
    // DATA_ID is required; SetInitialArguments pops the fragment when it is empty. DATA_OEM stays
    // null unless the argument exists. DATA_EXTRA and DATA_EXTRA_STRING carry the other bundle
    // entries, and they are appended to requests, file names and links.
    private String DATA_ID = null, DATA_OEM = null, DATA_EXTRA_STRING;
    private Map<String, String> DATA_EXTRA = new HashMap<>();
    // fragmentFile caches the raw XML response. serialFile holds the serialized map that parseXML
    // writes, so a later open can skip downloading and parsing.
    private File fragmentFile, serialFile;
    private int parse_retry = 0;

    // Detaches both adapters before dropping the references, so the pager and grid stop calling
    // back into this fragment's data. This method does not cancel background runnables already
    // queued.
    @Override
    public void StoreAndDestroy()
    {
        if (this.viewImages != null)
            this.viewImages.setAdapter(null);
        if (this.viewGrid != null)
            this.viewGrid.setAdapter(null);
        this.viewBase = null;
        this.viewBaseScroll = null;
        this.viewGrid = null;
        this.viewImages = null;
        this.viewDescriptionHandler = null;
        this.viewReviewsHandler = null;
        this.product = null;
        this.gridAdapter = null;
        this.viewImagesAdapter = null;
    }

    // The parent finish logic runs before the references are released.
    @Override
    public void OnFinish()
    {
        super.OnFinish();
        this.StoreAndDestroy();
    }

    // Builds everything that depends on the product identity. ReloadSupcode calls this again with
    // a new id, so each derived value here is recomputed per variant.
    @Override
    public void SetInitialArguments(Bundle arguments)
    {
        // A present key with a null value becomes an empty string, which the emptiness check below
        // then treats as missing.
        if (arguments != null && arguments.containsKey(PARAM_ID))
            this.DATA_ID = Strings.NullToEmpty(arguments.getString(PARAM_ID));
        if (arguments != null && arguments.containsKey(PARAM_OEM))
            this.DATA_OEM = Strings.NullToEmpty(arguments.getString(PARAM_OEM));

        // Without an id there is nothing to request, so the fragment leaves the back stack. The
        // cache files and links are then never set.
        if (Strings.isEmptyOrNull(this.DATA_ID))
        {
            FragmentNavigator.popBack();
            return;
        }

        // Id and oem are excluded here, so DATA_EXTRA and DATA_EXTRA_STRING hold only the
        // remaining arguments.
        this.DATA_EXTRA_STRING = DataManager.HandleFragmentBundles(arguments, DATA_EXTRA, new String[] {PARAM_ID, PARAM_OEM});

        // One cache file per id, oem and extra-argument set. For example, id "123" with oem "5"
        // gives eshop_product_123_5.xml followed by the MD5Filename of DATA_EXTRA_STRING, while a
        // null oem drops the "_5" part.
        this.fragmentFile = new File(LocalFiles.CacheDirectory + "eshop_product_###.xml".replace("###", this.DATA_ID + (this.DATA_OEM != null ? "_" + this.DATA_OEM : "")) + LocalFiles.MD5Filename(this.DATA_EXTRA_STRING));
        // The serial file name is derived from the XML cache file, so the two files stay paired
        // for the same product.
        this.serialFile = DataManager.SetSerialFile(this.fragmentFile);

        this.SetBackstack("product", Strings.getString(R.string.symbol_ellipsis), "eshopgr://product/" + PARAM_ID + "=" + this.DATA_ID + (this.DATA_OEM != null ? "&" + PARAM_OEM + "=" + this.DATA_OEM : "") + this.DATA_EXTRA_STRING, false);
        // The two deep links built here use the form id.oem+extras, which is UTF-8 encoded and
        // keeps the dot even when oem is null. The app link below uses the same id=...&oem=...
        // form as the backstack entry.
        this.DEEP_LINK_SCHEME = "eshopgr://product/" + Strings.EncodeUTF8(Strings.NullToEmpty(this.DATA_ID) + "." + Strings.NullToEmpty(this.DATA_OEM) + Strings.NullToEmpty(this.DATA_EXTRA_STRING));
        this.DEEP_LINK_URL = "http://app.e-shop.gr/product/" + Strings.EncodeUTF8(Strings.NullToEmpty(this.DATA_ID) + "." + Strings.NullToEmpty(this.DATA_OEM) + Strings.NullToEmpty(this.DATA_EXTRA_STRING));
        this.DEEP_LINK_APP = "android-app://gr.cyravio.eshop.gr/eshopgr/product/" + PARAM_ID + "=" + this.DATA_ID + (this.DATA_OEM != null ? "&" + PARAM_OEM + "=" + this.DATA_OEM : "") + this.DATA_EXTRA_STRING;
    }

    // The three heights are computed once per creation. FixImagesTransformations recomputes only
    // viewPagerHeight when the configuration changes.
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // In portrait the image strip is at least the dimen value and at least a third of the
        // smaller screen side; landscape always uses that third. With a screenMinDimension of 1080
        // that third is 360 px.
        this.viewPagerHeight = Metrics.isPortrait ? Math.max((int)this.getResources().getDimension(R.dimen.product_viewpager_height), Metrics.screenMinDimension / 3) : Metrics.screenMinDimension / 3;
        this.sectionHeight = Math.max((int)this.getResources().getDimension(R.dimen.product_section_height), Metrics.screenMinDimension / 2);
        // reviewsHeight is sectionHeight plus Metrics.DIPS_05. The reviews handler compares the
        // list height against this value to decide whether to expand or collapse.
        this.reviewsHeight = Math.max((int)this.getResources().getDimension(R.dimen.product_section_height), Metrics.screenMinDimension / 2) + Metrics.DIPS_05;
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    // The loading dialog shown here is dismissed by run_update_data or by the failure branches of
    // the background runnables.
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        LoadingDialog.Show();

        try
        {
            this.viewBase = inflater.inflate(R.layout.fragment_product, container, false);
        }
        catch (Exception ex)
        {
            ErrorHandler.PrintError(ex);
        }

        // If inflation failed, viewBase is null and ManageViews only logs the resulting exception;
        // the fragment then returns a null view.
        this.ManageViews();

        // The scroll content stays hidden until run_update_data has filled it, so half-empty views
        // are never visible.
        try { this.viewBaseScroll.setVisibility(View.INVISIBLE); } catch (Exception ignored) { }

        // With a 0 age argument the server is asked whenever DataManager decides the cached pair
        // is not usable. Otherwise the serialized product is read, and that reader falls back to
        // downloading if it fails.
        if (DataManager.ShouldRequestFileFromServer(this.fragmentFile, this.serialFile, 0L))
            Threads.RunOnBackground(this.run_bg_download_xml);
        else
            Threads.RunOnBackground(this.run_bg_read_serial_file);

        // Recreating the view starts reviews from the first page again, and FixReviews collapses
        // the list only while this is 0.
        this.pageReviews = 0;
        return this.viewBase;
    }

    // Looks up the fixed views and attaches every listener once per view creation. Everything runs
    // in one try, so a missing view stops the wiring of all later listeners. The listeners read
    // product at click time and assume that run_update_data has loaded it.
    private void ManageViews()
    {
        try
        {
            this.viewBaseScroll = (ScrollView)this.viewBase.findViewById(R.id.fragment_base_scroll);
            this.viewImages = (ViewPager)this.viewBase.findViewById(R.id.product_pager);
            this.viewDescriptionHandler = (TextView)this.viewBase.findViewById(R.id.product_description_handler);
            this.viewReviewsHandler = (TextView)this.viewBase.findViewById(R.id.product_reviews_handler);
            this.viewGrid = (nvkGridView)this.viewBase.findViewById(R.id.product_relative_list);

            // setOffscreenPageLimit(100) keeps up to 100 pages on each side instantiated, so
            // swiping through a typical gallery does not recreate pages. setClipChildren(false)
            // lets pages that the page transformer scales and shifts draw outside their own
            // bounds.
            Views.SetHeight(this.viewImages, this.viewPagerHeight);
            this.viewImages.setOffscreenPageLimit(100);
            this.viewImages.setClipChildren(false);
            // The grid adapter is created with no data. It reads product.relatives directly, so
            // run_update_data only needs to call notifyDataSetChanged.
            this.viewGrid.style = nvkGridView.STYLE.WRAP_CONTENTS;
            this.gridAdapter = new GridAdapter(this.getActivity(), R.layout.grid_item_product, null);
            this.viewGrid.setAdapter(this.gridAdapter);

            ((nvkTextView)this.viewBase.findViewById(R.id.product_price)).SetAutoSize(DataManager.TEXT_SIZE_SMALL_MEDIUM, DataManager.TEXT_SIZE_LARGE);

            // Tapping "add to basket" does nothing while product is null, the price is null, or
            // the price equals the localized "exhausted" string. The same string also makes
            // run_update_data grey out this button.
            final nvkTextView viewAddToBasket = (nvkTextView)this.viewBase.findViewById(R.id.product_add_to_basket);
            viewAddToBasket.SetAutoSize(DataManager.TEXT_SIZE_MEDIUM, DataManager.TEXT_SIZE_MEDIUM, 1.10f);

            // The old-price label opens a details dialog anchored to the tapped view.
            this.viewBase.findViewById(R.id.product_price_old).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        new PriceOldDetailsDialog(getActivity(), view);
                    }
                    catch (Exception ex)
                    {
                        ErrorHandler.PrintError(ex);
                    }
                }
            });

            // The product is added to the basket first, and the BasketDialog is then shown for
            // that same product.
            viewAddToBasket.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        if (product != null && product.price != null && !product.price.equals(getString(R.string.exhausted)))
                        {
                            DataManager.AddToBasket(product);
                            new BasketDialog(getActivity(), product);
                        }
                    }
                    catch (Exception ex)
                    {
                        ErrorHandler.PrintError(ex);
                    }
                }
            });
            // A long press on either the title or the id offers to copy both values. It returns
            // true in every case, so the press counts as handled even before a product exists.
            this.viewBase.findViewById(R.id.product_title).setOnLongClickListener(new android.view.View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View view)
                {
                    if (product != null)
                        new CopyItemDialog(getActivity(), product.id, product.title, view);
                    return true;
                }
            });
            this.viewBase.findViewById(R.id.product_id).setOnLongClickListener(new android.view.View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View view)
                {
                    if (product != null)
                        new CopyItemDialog(getActivity(), product.id, product.title, view);
                    return true;
                }
            });
            // Sharing builds both a plain text version, converted from HTML, and an HTML version
            // of the same subject, description and URL. It then logs a share engagement event.
            this.viewBase.findViewById(R.id.product_facebook).setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    try
                    {
                        String url;
                        if (Strings.isEmptyOrNull(product.url))
                            url = "https://e-shop.gr/product?id=" + DATA_ID + (DATA_OEM != null ? "&oem=" + DATA_OEM : "");
                        else
                            url = product.url;

                        Share.ShareContent(getActivity(),
                                product.title,
                                getString(R.string.share_subject),
                                Html.fromHtml(getString(R.string.share_subject) + "<br>" + product.description + "<br>" + url).toString(),
                                getString(R.string.share_subject) + "<br>" + product.description + "<br>" + url,
                                DataManager.user.email, null, null
                                );

                        GAnalytics.SendEvent(getActivity(), Strings.getString(R.string.ga_event_category_engagement), Strings.getString(R.string.ga_event_action_click), Strings.getString(R.string.ga_event_label_share_product), 0L);
                    }
                    catch (Exception ex)
                    {
                        ErrorHandler.PrintError(ex);
                    }
                }
            });

            // The icon tag holds a Boolean meaning "in wishlist", taken from the user's
            // "#id#"-delimited wishlist_ids string. The click handler below reads this tag, and
            // FixWishlistIcon rewrites it.
            final android.widget.ImageView viewImageWishList = (android.widget.ImageView)this.viewBase.findViewById(R.id.product_wishlist_icon);
            // The delimiters prevent partial matches. For example, id 12 is looked for as "#12#",
            // which does not match "#123#".
            viewImageWishList.setTag(DataManager.user != null && Strings.NullToEmpty(DataManager.user.wishlist_ids).contains("#" + this.DATA_ID + "#"));
            this.viewBase.findViewById(R.id.product_wishlist).setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    try
                    {
                        // Products with an oem cannot go into the wishlist, so only a toast is
                        // shown.
                        if (!Strings.isEmptyOrNull(product.oem))
                        {
                            Toast.makeText(getActivity(), R.string.product_wishlist_stock, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The icon flips at once, based on the tag value from before the tap. The
                        // tag itself is not changed here; FixWishlistIcon later sets the icon and
                        // the tag from the actual wishlist_ids.
                        viewImageWishList.setImageResource(((boolean)viewImageWishList.getTag()) == true ? R.drawable.slide_wishlist : R.drawable.slide_wishlist_enabled);
                        // A logged-in user's request adds the id when it is missing from
                        // wishlist_ids and removes it otherwise. The callback runs FixWishlistIcon
                        // and then dismisses the loading dialog shown here.
                        if (DataManager.user != null && DataManager.user.isLoggedIn)
                        {
                            boolean add = !Strings.NullToEmpty(DataManager.user.wishlist_ids).contains("#" + DATA_ID + "#");
                            LoadingDialog.Show();
                            DataManager.user.GetWishListItems(add, DATA_ID, new Handler.Callback()
                            {
                                @Override
                                public boolean handleMessage(Message msg)
                                {
                                    try
                                    {
                                        FixWishlistIcon();
                                        LoadingDialog.Dismiss();
                                    }
                                    catch (Exception ex)
                                    {
                                        ErrorHandler.PrintError(ex);
                                    }
                                    return true;
                                }
                            });
                        }
                        else
                        {
                            // A guest is asked to log in first. After login the icon is only
                            // re-synced; nothing is added or removed.
                            new LoginDialog(getActivity()).setInterface(ProductFragment.this::FixWishlistIcon).Show();
                        }
                    }
                    catch (Exception ex)
                    {
                        ErrorHandler.PrintError(ex);
                    }
                }
            });
            this.viewBase.findViewById(R.id.product_to_friend).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    new SendEmailDialog(getActivity(), product, "itemx");
                }
            });
            this.viewBase.findViewById(R.id.product_add_review).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    new AddReviewDialog(getActivity(), product);
                }
            });
            // Loading more reviews runs on a background thread and increases pageReviews, so
            // FixReviews then animates the list open instead of collapsing it.
            this.viewBase.findViewById(R.id.product_reviews_more).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Threads.RunOnBackground(run_bg_get_more_reviews);
                }
            });
            this.viewBase.findViewById(R.id.product_reviews_more).setTag(TAG_MORE_REVIEWS);
            this.viewBase.findViewById(R.id.product_warranty).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        new WebDialog(getActivity()).ShowUrl("https://www.e-shop.gr/images/2years_support_Iphone.jpg");
                    }
                    catch (Exception ex)
                    {
                        ErrorHandler.PrintError(ex);
                    }
                }
            });

            // The description toggle decides its direction from the current height of the
            // description web view. The threshold is sectionHeight, or 0 when a stock description
            // exists, because run_update_data then collapses the description to 0.
            this.viewDescriptionHandler.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        final android.view.View viewScrollArea = viewBase.findViewById(R.id.product_description);
                        // Expansion is chosen when the view is at or below that collapsed height.
                        // For example, with sectionHeight 540 and no stock description, a 540 px
                        // view expands and an 1100 px view collapses.
                        final boolean animate_extend = viewScrollArea.getHeight() <= (Strings.isEmptyOrNull(product.stock_description) ? sectionHeight : 0);

                        // The -2 target is ViewGroup.LayoutParams.WRAP_CONTENT, so expanding grows
                        // the view to its content size.
                        Animations.AnimateHeight(viewScrollArea, animate_extend == true ? -2 : (Strings.isEmptyOrNull(product.stock_description) ? sectionHeight : 0), 500, new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    // After expanding, the height becomes a true wrap-content
                                    // value. After collapsing, the page scrolls back to the
                                    // description title so the reader is not left below the
                                    // shortened section.
                                    if (animate_extend)
                                        Views.SetHeightWrap(viewScrollArea);
                                    else
                                        Views.ScrollToView(viewBaseScroll, viewBase.findViewById(R.id.product_description_title));
                                }
                                catch (Exception ex)
                                {
                                    ErrorHandler.PrintError(ex);
                                }
                            }
                        });
                        // The icon and label describe the next action: "collapse" after an
                        // expansion and "expand" after a collapse.
                        viewDescriptionHandler.setCompoundDrawablesWithIntrinsicBounds(0, 0, (animate_extend == true ? R.drawable.collapse : R.drawable.expand), 0);
                        viewDescriptionHandler.setText(animate_extend == true ? R.string.product_handler_collapse : R.string.product_handler_expand);
                    }
                    catch (Exception ex)
                    {
                        ErrorHandler.PrintError(ex);
                    }
                }
            });
            // The reviews toggle uses the measured height against reviewsHeight and animates
            // toward reviewsFullHeight, which FixReviews records. A list whose height is at or
            // below reviewsHeight is expanded.
            this.viewReviewsHandler.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        final View viewScrollArea = viewBase.findViewById(R.id.product_reviews_list);
                        final boolean animate_extend = viewScrollArea.getMeasuredHeight() <= reviewsHeight;

                        // Only the expand branch switches to wrap content when the animation ends.
                        // This lets the list keep growing if more reviews are added later.
                        Animations.AnimateHeight(viewScrollArea, (animate_extend ? reviewsFullHeight : reviewsHeight), 500, new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    if (animate_extend)
                                        Views.SetHeightWrap(viewScrollArea);
                                }
                                catch (Exception ex)
                                {
                                    ErrorHandler.PrintError(ex);
                                }
                            }
                        });
                        viewReviewsHandler.setCompoundDrawablesWithIntrinsicBounds(0, 0, (animate_extend == true ? R.drawable.collapse : R.drawable.expand), 0);
                        viewReviewsHandler.setText(animate_extend == true ? R.string.product_handler_collapse : R.string.product_handler_expand);
                    }
                    catch (Exception ex)
                    {
                        ErrorHandler.PrintError(ex);
                    }
                }
            });
        }
        catch (Exception ex)
        {
            ErrorHandler.PrintError(ex);
        }
    }

    // Switches to another variant inside the same fragment. The argument bundle gets the new id,
    // and the whole identity is rebuilt, including cache files, links and backstack. Either the
    // download path or the serial path then runs again, as in onCreateView.
    private void ReloadSupcode(String new_id)
    {
        try
        {
            Bundle arguments = this.getArguments();
            if (arguments != null)
                arguments.putString(ProductFragment.PARAM_ID, new_id);
            this.SetInitialArguments(arguments);

            // 3600000 ms is one hour; it is passed here where onCreateView passes 0, so
            // DataManager receives a different age value for variant reloads.
            if (DataManager.ShouldRequestFileFromServer(this.fragmentFile, this.serialFile, 3600000L))
                Threads.RunOnBackground(this.run_bg_download_xml);
            else
                Threads.RunOnBackground(this.run_bg_read_serial_file);

            // The new variant starts from the first review page, so FixReviews collapses its list
            // again.
            this.pageReviews = 0;
        }
        catch (Exception ex)
        {
            ErrorHandler.PrintError(ex);
        }
    }

    // The grid recomputes its columns unless it has locked a column count. The image strip height
    // is recomputed from the current Metrics values.
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (this.gridAdapter != null)
            this.gridAdapter.onConfigurationChanged();
        this.FixImagesTransformations();
    }

    // Sets the icon and the Boolean tag from wishlist_ids, which the click handler reads. With no
    // user, the tag is false and the plain icon is shown.
    private void FixWishlistIcon()
    {
        try
        {
            final android.widget.ImageView viewImageWishList = (android.widget.ImageView)this.viewBase.findViewById(R.id.product_wishlist_icon);
            boolean in_wishlist = DataManager.user != null && Strings.NullToEmpty(DataManager.user.wishlist_ids).contains("#" + this.DATA_ID + "#");
            viewImageWishList.setImageResource(in_wishlist ? R.drawable.slide_wishlist_enabled : R.drawable.slide_wishlist);
            viewImageWishList.setTag(in_wishlist);
        }
        catch (Exception ex)
        {
            ErrorHandler.PrintError(ex);
        }
    }

    // Adapter for the related-products grid. It ignores the list passed to ArrayAdapter and reads
    // the enclosing fragment's product.relatives on every call. Each cell uses the
    // Product.ViewHolder pattern.
    private class GridAdapter extends ArrayAdapter<Product>
    {
        private LayoutInflater layoutInflater;
        private int layoutId = R.layout.grid_item_product;
        private int fixed_columns = 0;

        /**
         * The data argument is not used; ArrayAdapter gets a fresh empty list, and getCount is
         * overridden to report the relatives instead.
         */
        public GridAdapter(Context context, int resource, ArrayList<Product> data)
        {
            super(context, resource, new ArrayList<Product>());
            this.layoutInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // fixed_columns is still 0 when the constructor body runs, so this call always goes to
            // FixSizes, which may lock a column count.
            if (this.fixed_columns > 0)
            {
                try { viewGrid.setNumColumns(this.fixed_columns); } catch (Exception ignored) {}
            }
            else
                this.FixSizes();
        }

        /**
         * Columns are rechecked before the grid redraws, so a new product or orientation can
         * change the layout until a count is locked.
         */
        @Override
        public void notifyDataSetChanged()
        {
            this.FixSizes();
            super.notifyDataSetChanged();
        }

        /**
         * Once fixed_columns is non-zero, configuration changes no longer trigger a refresh from
         * here.
         */
        public void onConfigurationChanged()
        {
            if (this.fixed_columns == 0)
                this.notifyDataSetChanged();
        }

        /**
         * Asks DataManager for column values for the grid. The count is locked only when the
         * second and third values are equal and positive; for example {x, 3, 3} locks 3 columns,
         * while {x, 2, 3} leaves it at 0.
         */
        public void FixSizes()
        {
            if (this.fixed_columns > 0)
                return;
            int[] values = DataManager.FixGridColumns(viewGrid);
            this.fixed_columns = (values[1] > 0 && values[1] == values[2] ? values[1] : 0);
        }

        /**
         * The count is 0 until a product with relatives is loaded. The grid therefore stays empty
         * between StoreAndDestroy and the next load.
         */
        @Override
        public int getCount()
        {
            if (product != null && product.relatives != null)
                return product.relatives.size();
            return 0;
        }

        /**
         * Binds one related product. A new cell is inflated and its holder filled by FindViews; a
         * recycled cell supplies its holder from the tag stored under R.string.tag_viewholder.
         * Listeners are attached again on every bind, so they always refer to the product at the
         * current position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            try
            {
                // The local product shadows the fragment field, which is why the fragment's
                // product is named explicitly with ProductFragment.this.
                final Product product = ProductFragment.this.product.relatives.get(position);
                // The list position is written into the product, most likely for code that reports
                // the item's position.
                product.position = position;

                Product.ViewHolder viewHolder;
                if (convertView == null)
                    viewHolder = new Product.ViewHolder();
                else
                    viewHolder = (Product.ViewHolder)convertView.getTag(R.string.tag_viewholder);

                if (convertView == null)
                {
                    convertView = this.layoutInflater.inflate(this.layoutId, parent, false);
                    viewHolder.FindViews(convertView);
                }

                // Without a usable first image URL, the downloader is given resource 0 for the
                // same view, so a recycled cell does not keep the previous product's image.
                if (product.images != null && product.images.length > 0 && !Strings.isEmptyOrNull(product.images[0]))
                    ImageDownloader.DownloadImage(product.images[0], viewHolder.viewImage, 0, true);
                else
                    ImageDownloader.DownloadImage(0, viewHolder.viewImage, 0, true);

                viewHolder.viewTitle.setText(product.title);
                viewHolder.viewCategory.setText(product.category);
                viewHolder.viewAvailability.setText(product.availability);

                // Old and last-30-day prices are inserted into localized templates at #PRICE#, and
                // each label is hidden when its value is empty.
                viewHolder.viewPriceOld.setText(getString(R.string.price_from).replace("#PRICE#", Strings.NullToEmpty(DataManager.fixPrice(product.price_old, false))));
                viewHolder.viewPriceOld.setVisibility((Strings.isEmptyOrNull(product.price_old) ? View.GONE : View.VISIBLE));
                viewHolder.viewPriceLast30.setText(getString(R.string.price_last_30).replace("#PRICE#", Strings.NullToEmpty(DataManager.fixPrice(product.price_last_30, false))));
                viewHolder.viewPriceLast30.setVisibility((Strings.isEmptyOrNull(product.price_last_30) ? View.GONE : View.VISIBLE));
                viewHolder.viewPrice.setText(DataManager.fixPrice(product.price, true));

                viewHolder.viewPer.setText(product.id);
                viewHolder.viewRating.setImageResource(product.GetRatingImageId());

                // For a super code the basket button does not add anything; it opens that
                // product's page instead, as a tap on the cell does. For other products it adds to
                // the basket and shows the dialog. The "exhausted" guard from the main button
                // applies to both.
                viewHolder.viewAddToBasket.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        try
                        {
                            if (product != null && product.price != null && !product.price.equals(getString(R.string.exhausted)))
                            {
                                if (product.isSuperCode)
                                    UrlParser.ParseLink(!Strings.isEmptyOrNull(product.link) ? product.link : "eshopgr://product/id=" + product.id + (Strings.isEmptyOrNull(product.oem) ? "" : "&oem=" + product.oem));
                                else
                                {
                                    DataManager.AddToBasket(product);
                                    new BasketDialog(getActivity(), product);
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                            ErrorHandler.PrintError(ex);
                        }
                    }
                });

                // A tap anywhere else on the cell opens the related product through UrlParser,
                // using the same link rules as the basket button.
                convertView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        try
                        {
                            UrlParser.ParseLink(!Strings.isEmptyOrNull(product.link) ? product.link : "eshopgr://product/id=" + product.id + (Strings.isEmptyOrNull(product.oem) ? "" : "&oem=" + product.oem));
                        }
                        catch (Exception ex)
                        {
                            ErrorHandler.PrintError(ex);
                        }
                    }
                });
                convertView.setOnLongClickListener(new android.view.View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View view)
                    {
                        if (product != null)
                            new CopyItemDialog(getActivity(), product.id, product.title, view);
                        return true;
                    }
                });
            }
            catch (Exception ex)
            {
                ErrorHandler.PrintError(ex);
            }
            return (convertView);
        }
    }

    // Recomputes the strip height with the same formula as onCreate and applies it. The page
    // transformer is then reapplied after 100 ms, once the new size is laid out.
    private void FixImagesTransformations()
    {
        try
        {
            this.viewPagerHeight = Metrics.isPortrait ? Math.max((int)this.getResources().getDimension(R.dimen.product_viewpager_height), Metrics.screenMinDimension / 3) : Metrics.screenMinDimension / 3;
            Views.SetHeight(this.viewImages, this.viewPagerHeight);
            this.viewImages.postDelayed(this.runFixImagesTransformations, 100);
        }
        catch (Exception ex)
        {
            ErrorHandler.PrintError(ex);
        }
    }

    // Reinstalls the page transformer and forces it to run for all visible pages. Galleries with a
    // single image or none are skipped.
    private final Runnable runFixImagesTransformations = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                // Removing this runnable's own pending posts means that repeated calls to
                // FixImagesTransformations lead to a single reinstall.
                viewImages.removeCallbacks(this);
                if (product != null && product.images != null && product.images.length > 1)
                {
                    // Clearing the transformer first makes sure that the new transformer instance
                    // replaces the previous one.
                    viewImages.setPageTransformer(true, null);
                    viewImages.setPageTransformer(true, new ViewPager.PageTransformer()
                    {

                        @Override
                        public void transformPage(View view, float position)
                        {
                            if (viewImages == null || view == null)
                                return;
                            try
                            {
                                // Pages more than one position away are shrunk to half size at 30%
                                // opacity. Inside the range, scale and opacity fall with distance;
                                // for example position 0.25 gives scale 0.75 and alpha 0.75, and
                                // position 0.8 gives scale 0.5 and alpha 0.3.
                                if (position < -1f)
                                {
                                    view.setScaleX(0.5f);
                                    view.setScaleY(0.5f);
                                    view.setAlpha(0.30f);
                                }
                                else if (position < 1f)
                                {
                                    view.setScaleX(Math.max(0.5f, 1f - Math.abs(position)));
                                    view.setScaleY(Math.max(0.5f, 1f - Math.abs(position)));
                                    view.setAlpha(Math.max(0.30f, 1f - Math.abs(position)));
                                }
                                else
                                {
                                    view.setScaleX(0.5f);
                                    view.setScaleY(0.5f);
                                    view.setAlpha(0.30f);
                                }
                                // The width is halved in integer arithmetic. For a width of 1000
                                // px the factor is 1 - 500 = -499, so a page at position 1 moves
                                // 499 px left and a page at -1 moves 499 px right, pulling
                                // neighbours toward the centre.
                                view.setTranslationX(position * (1 - viewImages.getWidth() / 2));
                            }
                            catch (Exception ex)
                            {
                                ErrorHandler.PrintError(ex);
                            }
                        }
                    });
                    // Jumping to a distant page and posting a jump back makes the pager lay out
                    // pages again and run the new transformer. For 4 images shown at item 0, it
                    // goes to item 3 and then returns to 0; from any other item it goes to 0 and
                    // back.
                    final int old_item = viewImages.getCurrentItem();
                    int new_item = (old_item == 0 ? product.images.length - 1 : 0);
                    viewImages.setCurrentItem(new_item);
                    viewImages.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                viewImages.setCurrentItem(old_item);
                            }
                            catch (Exception ex)
                            {
                                ErrorHandler.PrintError(ex);
                            }
                        }
                    });
                }
            }
            catch (Exception ex)
            {
                ErrorHandler.PrintError(ex);
            }
        }
    };

    // Rebuilds the reviews list from product.reviews. Each review adds a divider, a rating image,
    // a bold user name and the comment text, all inserted before the "more" button. A delayed
    // measurement then decides whether the list collapses or animates open.
    private void FixReviews()
    {
        try
        {
            final LinearLayout layoutList = (LinearLayout)this.viewBase.findViewById(R.id.product_reviews_list);
            final View viewReviewsShowMore = this.viewBase.findViewById(R.id.product_reviews_more);

            // The handler is shown only when reviews exist; the measurement below can still hide
            // it when the list is short.
            this.viewReviewsHandler.setVisibility(this.product.reviews == null || this.product.reviews.size() == 0 ? View.GONE : View.VISIBLE);
            viewReviewsShowMore.setVisibility(View.GONE);

            // Children are removed from the end backward, so removals do not shift the indexes
            // still to be visited. Only the child tagged TAG_MORE_REVIEWS stays.
            for (int i = layoutList.getChildCount() - 1; i >= 0; i--)
            {
                View view = layoutList.getChildAt(i);
                if (view.getTag() == null || !view.getTag().toString().equals(TAG_MORE_REVIEWS))
                    layoutList.removeView(view);
            }

            if (this.product.reviews != null && this.product.reviews.size() > 0)
            {
                for (Review review : this.product.reviews)
                {
                    // A 1 px divider comes before every review except when nothing precedes the
                    // "more" button. For example, with three reviews the first gets no divider and
                    // the next two get one each.
                    if (layoutList.indexOfChild(viewReviewsShowMore) > 0)
                    {
                        View view = new View(getActivity());
                        layoutList.addView(view, layoutList.indexOfChild(viewReviewsShowMore), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
                        view.setBackgroundColor(0xFFCCCCCC);
                    }

                    // Each view is inserted at the current index of the "more" button, so the
                    // review views stack in order above it.
                    ImageView viewImage = new ImageView(getActivity());
                    layoutList.addView(viewImage, layoutList.indexOfChild(viewReviewsShowMore), Views.newLayoutParams_Wrap_Wrap());
                    viewImage.setImageResource(review.rating_image_id);
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)viewImage.getLayoutParams();
                    lp.gravity = Gravity.RIGHT;
                    lp.topMargin = Metrics.DIPS_05;
                    viewImage.setLayoutParams(lp);

                    TextView viewUser = new TextView(getActivity());
                    layoutList.addView(viewUser, layoutList.indexOfChild(viewReviewsShowMore), Views.newLayoutParams_Match_Wrap());
                    viewUser.setText(review.user);
                    viewUser.setTextColor(0xFF000000);
                    viewUser.setTextSize(TypedValue.COMPLEX_UNIT_PX, DataManager.TEXT_SIZE_MEDIUM);
                    viewUser.setPadding(Metrics.DIPS_05, Metrics.DIPS_05, Metrics.DIPS_05, Metrics.DIPS_05);
                    Views.MakeTextBold(viewUser);

                    TextView viewComments = new TextView(getActivity());
                    layoutList.addView(viewComments, layoutList.indexOfChild(viewReviewsShowMore), Views.newLayoutParams_Match_Wrap());
                    viewComments.setText(review.comment);
                    viewComments.setTextColor(0xFF000000);
                    viewComments.setTextSize(TypedValue.COMPLEX_UNIT_PX, DataManager.TEXT_SIZE_MEDIUM);
                    viewComments.setPadding(Metrics.DIPS_05, Metrics.DIPS_05, Metrics.DIPS_05, Metrics.DIPS_05);
                }
            }
            else
            {
                TextView viewNoReviews = new TextView(getActivity());
                layoutList.addView(viewNoReviews, layoutList.indexOfChild(viewReviewsShowMore), Views.newLayoutParams_Match_Wrap());
                viewNoReviews.setText(R.string.product_no_reviews);
                viewNoReviews.setTextColor(0xFF000000);
                viewNoReviews.setTextSize(TypedValue.COMPLEX_UNIT_PX, DataManager.TEXT_SIZE_MEDIUM);
            }

            // The button is hidden at the start of this method and shown again only when the last
            // batch of comments had six entries.
            viewReviewsShowMore.setVisibility(this.has_more_reviews == true ? View.VISIBLE : View.GONE);

            // The measurement waits 100 ms so the new child views have been laid out.
            viewReviewsShowMore.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // With pageReviews 0, the list is clipped to reviewsHeight when it is
                        // taller, and the handler offers expansion. With pageReviews above 0, it
                        // animates from its current height to the full height and then switches to
                        // wrap content.
                        reviewsFullHeight = layoutList.getMeasuredHeight();
                        if (pageReviews == 0)
                        {
                            if (reviewsFullHeight > reviewsHeight)
                            {
                                Views.SetHeight(layoutList, reviewsHeight);
                                viewReviewsHandler.setVisibility(View.VISIBLE);
                            }
                            else
                                viewReviewsHandler.setVisibility(View.GONE);
                        }
                        if (pageReviews > 0)
                            Animations.AnimateHeight(layoutList, reviewsFullHeight, 500, new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Views.SetHeightWrap(layoutList);
                                }
                            });
                    }
                    catch (Exception ex)
                    {
                        ErrorHandler.PrintError(ex);
                    }
                }
            }, 100);
        }
        catch (Exception ex)
        {
            ErrorHandler.PrintError(ex);
        }
    }

    // Fills every view from product on the UI thread. It runs after either background path
    // succeeds, and again after each variant reload. It ends by dismissing the loading dialog,
    // except on the variant early return further down.
    private final Runnable run_update_data = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                // A null product here means the fragment was destroyed or the load failed. The
                // method returns inside the try, so the dismissal at its end is also skipped.
                if (product == null)
                    return;

                // Also run in parseXML; running it again covers products restored from the serial
                // file.
                product.FixFloatPrices();

                ((TextView)viewBase.findViewById(R.id.product_title)).setText(product.title);
                ((TextView)viewBase.findViewById(R.id.product_id)).setText(product.id + (DATA_OEM != null ? " (" + getString(R.string.product_used_eng) + ")" : ""));

                // The pager adapter is created only once; later updates just replace its image
                // array. Its getItemPosition forces every page to be rebuilt.
                if (viewImages.getAdapter() == null || viewImagesAdapter == null)
                {
                    viewImagesAdapter = new ViewPagerAdapter();
                    viewImages.setAdapter(viewImagesAdapter);
                }
                // images_big is shown, which on low-memory devices is the same array as images.
                viewImagesAdapter.SetImages(product.images_big);
                FixImagesTransformations();

                ((TextView)viewBase.findViewById(R.id.product_availability)).setText((product.price == null || product.price.equals(getString(R.string.exhausted)) ? getString(R.string.exhausted) : product.availability));
                ((ImageView)viewBase.findViewById(R.id.product_rating_image)).setImageResource(product.GetRatingImageId());

                ((TextView)viewBase.findViewById(R.id.product_price_last_30)).setText(getString(R.string.price_last_30).replace("#PRICE#", Strings.NullToEmpty(product.price_last_30)));
                viewBase.findViewById(R.id.product_price_last_30).setVisibility((Strings.isEmptyOrNull(product.price_last_30) ? View.GONE : View.VISIBLE));
                ((TextView)viewBase.findViewById(R.id.product_price_old)).setText(getString(R.string.price_from).replace("#PRICE#", Strings.NullToEmpty(product.price_old)));
                viewBase.findViewById(R.id.product_price_old).setVisibility((Strings.isEmptyOrNull(product.price_old) ? View.GONE : View.VISIBLE));
                ((TextView)viewBase.findViewById(R.id.product_price)).setText(product.price);

                // Each upper tag is an HTML text with an optional link; only tags with a link
                // react to taps. The padding skips the first tag, using the same list instance
                // index.
                LinearLayout upper_tags = (LinearLayout)viewBase.findViewById(R.id.product_upper_tags);
                upper_tags.removeAllViews();
                if (product.upper_tags != null && product.upper_tags.size() > 0)
                {
                    for (final String[] tag : product.upper_tags)
                    {
                        TextView textTagView = new TextView(getActivity());
                        upper_tags.addView(textTagView, Views.newLayoutParams_Match_Wrap());
                        textTagView.setMinHeight(Metrics.click_size_x0_5);
                        TextViewUtils.SetHtmlText(textTagView, tag[0]);
                        textTagView.setTextColor(0xFF000000);
                        if (product.upper_tags.indexOf(tag) > 0)
                            textTagView.setPadding(0, Metrics.DIPS_05, 0, 0);
                        if (!Strings.isEmptyOrNull(tag[1]))
                        {
                            textTagView.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    UrlParser.ParseLink(tag[1]);
                                }
                            });
                        }
                    }
                    upper_tags.setVisibility(View.VISIBLE);
                }
                else
                    upper_tags.setVisibility(View.GONE);

                // The stock description uses its own web view. Its client blocks every in-view
                // navigation and forwards only app links and the two listed image URLs to
                // UrlParser.
                final nvkWebView viewStockDescription = (nvkWebView)viewBase.findViewById(R.id.product_stock_description);
                if (!Strings.isEmptyOrNull(product.stock_description))
                {
                    viewStockDescription.setVisibility(View.VISIBLE);
                    viewStockDescription.alwaysClearCache = true;
                    viewStockDescription.setWebViewClient(new WebViewClient()
                    {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url)
                        {
                            if (url.toLowerCase().startsWith("eshopgr://") || url.toLowerCase().startsWith("http://app.e-shop.gr/") ||  url.toLowerCase().startsWith("https://app.e-shop.gr/") || url.equals("https://www.e-shop.gr/images/DOA_Iphone.jpg") || url.equals("https://www.e-shop.gr/images/2years_support_Iphone.jpg"))
                                UrlParser.ParseLink(url);
                            // Returning true for every URL keeps the web view on the inline HTML;
                            // links that did not match above are not opened.
                            return (true);
                        }
                    });
                    // A style rule forces every element to the app's medium text size, converted
                    // with Metrics.ConvertPixelsToSp, ahead of the HTML. The null base URL makes
                    // the loaded page report about:blank, which onPageFinished below relies on.
                    viewStockDescription.loadDataWithBaseURL(null, "<style> * { font-size: " + Metrics.ConvertPixelsToSp(DataManager.TEXT_SIZE_MEDIUM) + "px; } </style>" + Strings.NullToEmpty(product.stock_description), "text/html", "utf-8", null);
                }
                else
                    viewStockDescription.setVisibility(View.GONE);

                // The description web view gets the same link filtering. Once its page has
                // finished loading, it also decides whether to collapse and whether to show the
                // expand handler.
                final nvkWebView viewWeb = (nvkWebView)viewBase.findViewById(R.id.product_description);
                viewWeb.alwaysClearCache = true;
                viewWeb.setWebViewClient(new WebViewClient()
                {

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url)
                    {
                        if (url.toLowerCase().startsWith("eshopgr://") || url.toLowerCase().startsWith("http://app.e-shop.gr/") ||  url.toLowerCase().startsWith("https://app.e-shop.gr/") || url.equals("https://www.e-shop.gr/images/DOA_Iphone.jpg") || url.equals("https://www.e-shop.gr/images/2years_support_Iphone.jpg"))
                            UrlParser.ParseLink(url);
                        return (true);
                    }

                    @Override
                    public void onPageFinished(final WebView view, final String url)
                    {
                        super.onPageFinished(view, url);
                        try
                        {
                            // Only the inline page load counts, reported as about:blank. Link
                            // navigations are cancelled and never finish here.
                            if (product != null && !Strings.isEmptyOrNull(product.description) && url.equals("about:blank"))
                            {
                                // The view is reset to wrap content so that the measurement after
                                // 200 ms reflects the full description.
                                Views.SetHeight(viewWeb, ViewGroup.LayoutParams.WRAP_CONTENT);
                                viewWeb.postDelayed(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        try
                                        {
                                            // With a stock description, the main description is
                                            // collapsed to 0 behind the handler. Otherwise it
                                            // stays full when it fits sectionHeight or exceeds it
                                            // by at most half. With sectionHeight 540, 700 px
                                            // stays full and the handler is hidden, while 900 px
                                            // is clipped to 540 with the handler shown.
                                            if (!Strings.isEmptyOrNull(product.stock_description))
                                            {
                                                Views.SetHeight(viewWeb, 0.0f);
                                                viewDescriptionHandler.setVisibility(View.VISIBLE);
                                            }
                                            else if (viewWeb.getMeasuredHeight() <= sectionHeight)
                                                viewDescriptionHandler.setVisibility(View.GONE);
                                            else if (viewWeb.getMeasuredHeight() > sectionHeight * 1.50d)
                                            {
                                                Views.SetHeight(viewWeb, sectionHeight);
                                                viewDescriptionHandler.setVisibility(View.VISIBLE);
                                            }
                                            else
                                                viewDescriptionHandler.setVisibility(View.GONE);
                                        }
                                        catch (Exception ex)
                                        {
                                            ErrorHandler.PrintError(ex);
                                        }
                                    }
                                }, 200);
                            }
                        }
                        catch (Exception ex)
                        {
                            ErrorHandler.PrintError(ex);
                        }

                    }

                });

                viewWeb.loadDataWithBaseURL(null, "<style> * { font-size: " + Metrics.ConvertPixelsToSp(DataManager.TEXT_SIZE_MEDIUM) + "px; } </style>" + Strings.NullToEmpty(product.description), "text/html", "utf-8", null);


                ((TextView)viewBase.findViewById(R.id.product_rating_header)).setText(getString(R.string.product_reviews) + " (" + (product.reviews != null ? product.reviews.size() : 0) + ")");
                // FixReviews reads product.reviews, so it runs after the review count header is
                // written from the same list.
                FixReviews();

                // The grid section is hidden for products without relatives. notifyDataSetChanged
                // rechecks columns and redraws from product.relatives.
                viewBase.findViewById(R.id.product_relative).setVisibility(product.relatives == null || product.relatives.size() == 0 ? View.GONE : View.VISIBLE);
                gridAdapter.notifyDataSetChanged();

                FixWishlistIcon();

                // Stickers are placed as 80 dip views at fixed spots of a frame. Entries without
                // an image or resource are skipped but still use up their index.
                if (product.stickers != null && product.stickers.length > 0)
                {
                    FrameLayout viewStickers = (FrameLayout)viewBase.findViewById(R.id.product_stickers);
                    viewStickers.removeAllViews();
                    for(int i = 0; i < product.stickers.length; i++)
                    {
                        final Link link = product.stickers[i];
                        // A skipped entry keeps its index in the array, so the next sticker does
                        // not move into the freed spot.
                        if (link == null || (Strings.isEmptyOrNull(link.image) && link.image_resource == 0))
                            continue;

                        View viewSticker;
                        // A sticker with id "text" becomes red HTML text over its resource
                        // background and gets no click listener. Every other sticker is an image,
                        // loaded from its resource when non-zero and otherwise from its URL.
                        if (Strings.IsEqual(link.id, "text"))
                        {
                            final nvkTextView textView = new nvkTextView(getActivity());
                            viewSticker = textView;
                            textView.setBackgroundResource(link.image_resource);
                            textView.setGravity(Gravity.CENTER);
                            textView.setTextColor(0xFFFF0000);
                            textView.SetHtmlText(link.title);
                        }
                        else
                        {
                            ImageView imageView = new ImageView(getActivity());
                            viewSticker = imageView;
                            if (link.image_resource != 0)
                                ImageDownloader.DownloadImage(link.image_resource, imageView, 0, true);
                            else
                                ImageDownloader.DownloadImage(link.image, imageView, 0, true);
                            // Image stickers share one listener; the Link is attached under
                            // R.string.tag_structure just below.
                            viewSticker.setOnClickListener(Link.ocl_link);
                        }

                        viewStickers.addView(viewSticker, Views.newLayoutParams(Metrics.DIPS_80, Metrics.DIPS_80));
                        viewSticker.setTag(R.string.tag_structure, link);
                        // The index chooses the spot: top-left, top-right, bottom-left,
                        // bottom-right, centre-left, centre-right and top-centre for 0 to 6. Index
                        // 7 and above all go to bottom-centre, where they overlap.
                        switch (i)
                        {
                            case 0:
                                ((FrameLayout.LayoutParams)viewSticker.getLayoutParams()).gravity = Gravity.TOP | Gravity.LEFT;
                                break;
                            case 1:
                                ((FrameLayout.LayoutParams)viewSticker.getLayoutParams()).gravity = Gravity.TOP | Gravity.RIGHT;
                                break;
                            case 2:
                                ((FrameLayout.LayoutParams)viewSticker.getLayoutParams()).gravity = Gravity.BOTTOM | Gravity.LEFT;
                                break;
                            case 3:
                                ((FrameLayout.LayoutParams)viewSticker.getLayoutParams()).gravity = Gravity.BOTTOM | Gravity.RIGHT;
                                break;
                            case 4:
                                ((FrameLayout.LayoutParams)viewSticker.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                                break;
                            case 5:
                                ((FrameLayout.LayoutParams)viewSticker.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                                break;
                            case 6:
                                ((FrameLayout.LayoutParams)viewSticker.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                                break;
                            default:
                                ((FrameLayout.LayoutParams)viewSticker.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                                break;
                        }
                        viewSticker.requestLayout();
                    }
                }

                viewBase.findViewById(R.id.product_warranty).setVisibility(product.hasWarranty ? View.VISIBLE : View.GONE);

                // The basket button turns grey under the same "exhausted or no price" rule that
                // the click handler uses to ignore taps.
                Views.setBackground(viewBase.findViewById(R.id.product_add_to_basket), (product.price == null || product.price.equals(getString(R.string.exhausted)) ? R.drawable.button_grey : R.drawable.button_yellow), false);

                // Variant selector. The current variant is the first combo item marked selected.
                // If none is marked, the first available item, or else the first item, is marked
                // selected and loaded, and this update stops.
                if (product.combo_items != null && product.combo_items.length > 0)
                {
                    viewBase.findViewById(R.id.product_combo_items_container).setVisibility(View.VISIBLE);
                    ((TextView)viewBase.findViewById(R.id.product_combo_items_title)).setText(product.combo_title);
                    final TextView view_combo_item_value = (TextView)viewBase.findViewById(R.id.product_combo_items_value);

                    // The loop stops at the first selected item, so first_available and first_item
                    // only reflect the entries before it. Null slots, left by combo items without
                    // an id, are skipped.
                    ComboItem first_available = null, first_item = null;
                    boolean selected_found = false;
                    for (ComboItem cb : product.combo_items)
                    {
                        if (cb == null)
                            continue;
                        if (first_item == null)
                            first_item = cb;
                        if (cb.available && first_available == null)
                            first_available = cb;
                        if (cb.selected)
                        {
                            view_combo_item_value.setText(Html.fromHtml(cb.GetHtml()));
                            selected_found = true;
                            break;
                        }
                    }

                    // Returning here skips the rest of the update, including showing the scroll
                    // view. The reload started by ReloadSupcode delivers its own product through
                    // run_update_data.
                    if (!selected_found)
                    {
                        if (first_available != null)
                        {
                            first_available.selected = true;
                            ReloadSupcode(first_available.id);
                            return;
                        }
                        else if (first_item != null)
                        {
                            first_item.selected = true;
                            ReloadSupcode(first_item.id);
                            return;
                        }
                    }

                    viewBase.findViewById(R.id.product_combo_items_container).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            try
                            {
                                Media.ClickEffect(view);

                                // The dropdown lists every slot; null slots appear as empty
                                // strings, so a tapped index matches the array index.
                                final String[] items = new String[product.combo_items.length];
                                for(int i = 0; i < product.combo_items.length; i++)
                                    items[i] = product.combo_items[i] != null ? product.combo_items[i].GetHtml() : "";

                                Dialogs.DropDownScrollList(getContext(), items, new Handler.Callback()
                                {
                                    @Override
                                    public boolean handleMessage(Message msg)
                                    {
                                        try
                                        {
                                            // The chosen index is checked against the current
                                            // combo array, because product may have been replaced
                                            // or cleared while the dropdown was open.
                                            if (msg != null && product != null && product.combo_items != null && msg.arg1 < product.combo_items.length)
                                            {
                                                try { view_combo_item_value.setText(Html.fromHtml(product.combo_items[msg.arg1].GetHtml())); } catch (Exception ignored) { }
                                                // The label is updated at once, and the full reload
                                                // then replaces everything for the chosen variant
                                                // id.
                                                ReloadSupcode(product.combo_items[msg.arg1].id);
                                            }
                                        }
                                        catch (Exception ex)
                                        {
                                            ErrorHandler.PrintError(ex);
                                        }
                                        return true;
                                    }
                                },
                                        product.combo_title,
                                        false
                                );
                            }
                            catch (Exception ex)
                            {
                                ErrorHandler.PrintError(ex);
                            }
                        }
                    });
                }
                else
                    viewBase.findViewById(R.id.product_combo_items_container).setVisibility(View.GONE);

                // The content becomes visible only now, and a short delay later it scrolls to the
                // top so a reused view does not keep its previous scroll position.
                viewBaseScroll.setVisibility(View.VISIBLE);
                viewBase.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            viewBaseScroll.smoothScrollTo(0, 0);
                        }
                        catch (Exception ex)
                        {
                            ErrorHandler.PrintError(ex);
                        }
                    }
                }, 50);

                //Impressions
                GAnalytics.SendImpressions(getActivity(), getString(R.string.ga_impressions_product), product.relatives, 0, product);

                //Screen view
                GAnalytics.SendScreen(getActivity(), "product", BREADCRUMB_TITLE);
            }
            catch (Exception ex)
            {
                ErrorHandler.PrintError(ex);
            }
            // The dismissal runs after the try block, so it also happens when one of the updates
            // above threw.
            LoadingDialog.Dismiss();
        }
    };

    // Background path that downloads the product XML into fragmentFile and parses it. On success
    // it posts run_update_data. On network failure, or on a parse that gave no product, it shows a
    // "no network" box whose button pops the fragment; a rejected product gets a toast instead.
    private final Runnable run_bg_download_xml = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                final Runnable runnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Dialogs.DressedMessageBox(getActivity(), R.layout.dialog_message_box, R.string.network_check_connection, R.string.network_no_network, new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                FragmentNavigator.popBack();
                            }
                        });
                    }
                };

                // Products with an oem use the stock item endpoint, and all others use the regular
                // one.
                String url = (Strings.isEmptyOrNull(DATA_OEM) ? "https://www.e-shop.gr/android/itemx.php" : "https://www.e-shop.gr/android/stock_itemx.php");
                Map<String, String> nvps = Remote.GetDefaultNameValuePairs();
                nvps.put(PARAM_ID, DATA_ID);
                if (DATA_OEM != null)
                    nvps.put(PARAM_OEM, DATA_OEM);
                // Extra arguments are sent as additional request parameters. Keys already set,
                // including id and oem, are overwritten by an extra of the same name.
                if (DATA_EXTRA != null && DATA_EXTRA.size() > 0)
                {
                    for(String key : DATA_EXTRA.keySet())
                    {
                        if (key != null)
                            nvps.put(key, DATA_EXTRA.get(key));
                    }
                }

                // A failed download, or a file that is missing, unreadable or at most one byte
                // long, is treated as a network error. The file is deleted so that the next open
                // does not reuse it.
                if (RemoteFiles.DownloadFile(url, fragmentFile, nvps) == false || fragmentFile.exists() == false || fragmentFile.canRead() == false || fragmentFile.length() <= 1)
                {
                    fragmentFile.delete();
                    LoadingDialog.Dismiss();
                    Threads.RunOnUI(runnable);
                    return;
                }

                // In debug mode the raw response is also copied to external storage, named after
                // the breadcrumb title.
                if (ApplicationClass.DEBUG_MODE)
                    LocalFiles.CopyFile(fragmentFile, new File("/sdcard/" + BREADCRUMB_TITLE + ".txt"));

                // Any parse failure removes both cache files, so the next attempt downloads again
                // instead of reusing data that failed to parse.
                if (parseXML() == false)
                {
                    try { serialFile.delete(); } catch (Exception ignored) { }
                    try { fragmentFile.delete(); } catch (Exception ignored) { }
                    LoadingDialog.Dismiss();
                    // parseXML leaves product null only when it threw, which is reported like a
                    // network error. A non-null product means the XML parsed but was rejected as
                    // having no price and no usable images; it is cleared and shown as not found.
                    if (product == null)
                        Threads.RunOnUI(runnable);
                    else
                    {
                        product = null;
                        Threads.RunOnUI(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Toasts.Show(R.string.product_not_found);
                                FragmentNavigator.popBack();
                            }
                        });
                    }
                    return;
                }

                // Only a successful parse, which also wrote serialFile, reaches the UI update.
                Threads.RunOnUI(run_update_data);
            }
            catch (Exception ex)
            {
                ErrorHandler.PrintError(ex);
            }
        }
    };

    // Restores the map that parseXML saved: title, product, review page count and the more-reviews
    // flag. Any failure, whether a missing file, a wrong cast or a missing key, falls back to
    // downloading.
    private final Runnable run_bg_read_serial_file = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                Map<String, Object> serial = (Map<String,Object>)Serializer.StringToObject(LocalFiles.ReadFileContents(serialFile));
                // The saved title replaces the ellipsis in the backstack, as the XML pagetitle
                // does after a download, and the history is then updated.
                SetBackstack(NAVIGATOR_TAG, (String)serial.get("fragment_title"), UNIQUE_TAG, false);
                HistoryFragment.UpdateHistory(ProductFragment.this);

                product = (Product)serial.get("product");
                // A missing pageReviews entry fails when unboxed. The exception branch then
                // downloads afresh.
                pageReviews = (Integer)serial.get("pageReviews");
                // The flag defaults to false when the key is absent, unlike pageReviews.
                has_more_reviews = (serial.get("more_reviews") == null ? false : (Boolean) serial.get("more_reviews"));

                Threads.RunOnUI(run_update_data);
            }
            catch (Exception ex)
            {
                ErrorHandler.PrintError(ex);
                // The download runs right here on the same background thread, rather than as a new
                // task.
                run_bg_download_xml.run();
            }
        }
    };

    // Fetches the next page of comments and appends them to product.reviews. The page number goes
    // up before the request, so the first tap asks for page 1; pageReviews above 0 then makes
    // FixReviews animate the list open.
    private final Runnable run_bg_get_more_reviews = new Runnable()
    {

        @Override
        public void run()
        {
            LoadingDialog.Show();
            try
            {
                pageReviews++;

                String url = "https://www.e-shop.gr/android/comments.php";
                Map<String, String> nvps = Remote.GetDefaultNameValuePairs();
                nvps.put(PARAM_ID, DATA_ID);
                if (DATA_OEM != null)
                    nvps.put(PARAM_OEM, DATA_OEM);
                // The page number is sent as parameter "p", next to the same id, oem and extra
                // parameters as the product request.
                nvps.put("p", pageReviews + "");
                if (DATA_EXTRA != null && DATA_EXTRA.size() > 0)
                {
                    for(String key : DATA_EXTRA.keySet())
                    {
                        if (key != null)
                            nvps.put(key, DATA_EXTRA.get(key));
                    }
                }

                String xml = RemoteFiles.GetRemoteData(url, nvps);
                // An empty response or the downloader's error marker ends the request quietly,
                // with no message shown.
                if (Strings.isEmptyOrNull(xml) || Strings.NullToEmpty(xml).equals("#!DOWNLOADER_ERROR!#"))
                {
                    LoadingDialog.Dismiss();
                    return;
                }

                // The SAX element path is items/item/reviews/users_rating/comment. Only the text
                // of comment elements at exactly that nesting is collected.
                RootElement root = new RootElement("items");
                Element item = root.getChild("item");
                Element reviews = item.getChild("reviews");
                Element users_rating = reviews.getChild("users_rating");
                Element comment = users_rating.getChild("comment");

                // A one-element array lets the anonymous listener increase a count that the
                // enclosing method reads afterwards.
                final int[] add_comments = new int[] {0};

                comment.setEndTextElementListener(new EndTextElementListener()
                {
                    @Override
                    public void end(String body)
                    {
                        if (Strings.isEmptyOrNull(body) == false)
                        {
                            // New comments are appended to the existing list on this background
                            // thread, and FixReviews later rebuilds the list from it.
                            product.reviews.add(new Review(body));
                            add_comments[0]++;
                        }
                    }
                });

                try
                {
                    Xml.parse(xml, root.getContentHandler());
                    // Six or more new comments mean another page exists. For example, 6 parsed
                    // comments leave 5 added to the list.
                    has_more_reviews = add_comments[0] >= 6;
                    if (has_more_reviews) //Το τελευταίο σχόλιο δεν εμφανίζεται, δηλώνει μόνο ότι υπάρχουν κι άλλα
                        product.reviews.remove(product.reviews.size() - 1);

                    // The rebuild runs on the UI thread, and the handler is set to "collapse"
                    // because the list is being opened.
                    Threads.RunOnUI(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                FixReviews();
                                viewReviewsHandler.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.collapse, 0);
                                viewReviewsHandler.setText(R.string.product_handler_collapse);
                                LoadingDialog.Dismiss();
                            }
                            catch (Exception ex)
                            {
                                ErrorHandler.PrintError(ex);
                            }
                        }
                    });
                }
                catch (Exception ex)
                {
                    // Malformed XML is also reported together with the response text, under the
                    // fragment's unique tag.
                    ErrorHandler.PrintError(ex);
                    if (ex instanceof SAXException)
                    {
                        ErrorHandler.PostError(ex, Strings.NullToEmpty(UNIQUE_TAG) + "\n" + xml);
                        Log.e("XML", "ALSO PRODUCTS XML: " + xml);
                    }
                }
            }
            catch (Exception ex)
            {
                ErrorHandler.PrintError(ex);
            }
            // This final dismissal also runs on the early-return paths that skipped the inner
            // ones.
            LoadingDialog.Dismiss();
        }
    };

    // Returning false lets back presses go to the default handling.
    public boolean BackPressed()
    {
        return false;
    }

    // Parses fragmentFile with DOM into a new Product. It returns true only after writing
    // serialFile. On an exception, product is set to null and both cache files are deleted. Each
    // field is read from the first matching element anywhere below the root, so a missing tag
    // leaves that field at its default.
    private boolean parseXML()
    {
        try
        {
            // product is replaced before parsing begins, so the UI thread may see a partly filled
            // product until parsing ends.
            product = new Product();
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // external entities are not resolved, where the parser supports it
            try { dbf.setFeature("http://xml.org/sax/features/external-general-entities", false); } catch (Exception ignored) { }
            try { dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false); } catch (Exception ignored) { }
            // Parsing the file directly means a malformed document throws here and ends in the
            // outer catch.
            org.w3c.dom.Element root = dbf.newDocumentBuilder().parse(this.fragmentFile).getDocumentElement();

            // A missing pagetitle keeps the current backstack title, but the history update below
            // still runs.
            try
            {
                String value = root.getElementsByTagName("pagetitle").item(0).getChildNodes().item(0).getNodeValue();
                SetBackstack(NAVIGATOR_TAG, value, UNIQUE_TAG, false);
            }
            catch (Exception ex) { }
            HistoryFragment.UpdateHistory(ProductFragment.this);
            // getElementsByTagName searches all descendants in document order, so for names that
            // also appear inside alsoitem, such as supercode, the first match in the document is
            // used.
            try { this.product.id = root.getElementsByTagName("id").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception ex) { }
            try { this.product.oem = root.getElementsByTagName("oem").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception ex) { }
            try { this.product.title = root.getElementsByTagName("title").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception ex) { }
            try { this.product.developer = root.getElementsByTagName("developer").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception ex) { }
            try { this.product.category = root.getElementsByTagName("category").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception ex) { }
            try { this.product.subcategory = root.getElementsByTagName("subcat2").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception ex) { }
            // Prices are normalized by DataManager.fixPrice; the main price uses true and the old
            // and last-30-day prices use false, as in the grid cells.
            try { this.product.price = DataManager.fixPrice(root.getElementsByTagName("price").item(0).getChildNodes().item(0).getNodeValue(), true); } catch (Exception ex) { }
            try { this.product.price_old = DataManager.fixPrice(root.getElementsByTagName("price_old").item(0).getChildNodes().item(0).getNodeValue(), false); } catch (Exception ex) { }
            try { this.product.price_last_30 = DataManager.fixPrice(root.getElementsByTagName("price30").item(0).getChildNodes().item(0).getNodeValue(), false); } catch (Exception ex) { }
            try { this.product.availability = this.product.FixAvailabilityText(root.getElementsByTagName("avail").item(0).getChildNodes().item(0).getNodeValue()); } catch (Exception ex) { }
            try { this.product.description = root.getElementsByTagName("descr1").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception ex) { }
            try { this.product.stock_description = root.getElementsByTagName("stock_descr").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception ex) { }
            // Flags are true only for the exact text "1"; any other value or a missing tag leaves
            // them false.
            try { this.product.hasWarranty = root.getElementsByTagName("warranty_banner").item(0).getChildNodes().item(0).getNodeValue().equals("1"); } catch (Exception ex) { }
            try { this.product.isInCrazy = root.getElementsByTagName("in_crazy").item(0).getChildNodes().item(0).getNodeValue().equals("1"); } catch (Exception ex) { }
            try { this.product.isInNewsletter = root.getElementsByTagName("in_newsletter").item(0).getChildNodes().item(0).getNodeValue().equals("1"); } catch (Exception ex) { }
            try { this.product.isSpecial = root.getElementsByTagName("in_special").item(0).getChildNodes().item(0).getNodeValue().equals("1"); } catch (Exception ex) { }
            try { this.product.fb_shares = root.getElementsByTagName("fb_shares").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception ex) { }
            try { this.product.url = root.getElementsByTagName("url").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception ex) { }
            try { this.product.link = root.getElementsByTagName("link").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception ex) { }
            // A non-numeric max_quantity fails to parse and leaves the field at its default.
            try { this.product.max_quantity = Integer.parseInt(root.getElementsByTagName("max_quantity").item(0).getChildNodes().item(0).getNodeValue()); } catch (Exception ex) { }
            try { this.product.combo_title = root.getElementsByTagName("combo_title").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception ex) { }
            try { this.product.super_code = root.getElementsByTagName("supercode").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception ex) { }
            // A product counts as a super code when its id is "1" or equals its supercode value.
            // For example, id "A7" with supercode "A7" is one, and with no supercode it is not.
            try { this.product.isSuperCode = !Strings.isEmptyOrNull(this.product.id) && (this.product.id.equals("1") || this.product.id.equals(Strings.NullToEmpty(this.product.super_code))); } catch (Exception ex) { }

            if (product == null)
                return(false);
            this.product.FixFloatPrices();

            try
            {
                // Stickers come from the child elements of the first stickers element. Known ids
                // map to shared Link constants, and other stickers are kept only when they have an
                // image URL.
                NodeList nodes = root.getElementsByTagName("stickers");
                List<Link> stickers = new ArrayList<>();

                if (nodes != null && nodes.getLength() > 0 && nodes.item(0).hasChildNodes())
                {
                    NodeList childrens = nodes.item(0).getChildNodes();
                    int size = childrens.getLength();

                    for (int i = 0; i < size; i++)
                    {
                        Node node = childrens.item(i);
                        if (node.getNodeType() == Node.ELEMENT_NODE)
                        {
                            org.w3c.dom.Element element = (org.w3c.dom.Element) node;
                            Link link = new Link();
                            try { link.id = element.getElementsByTagName("stickerid").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception ex) { }
                            try { link.title = element.getElementsByTagName("stickertitle").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception ex) { }
                            try { link.action = element.getElementsByTagName("stickeraction").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception ex) { }
                            try { link.image = element.getElementsByTagName("stickerimage").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception ex) { }

                            // The ids "crazy", "specials", "newsletter" and "stockhouse" are
                            // replaced by the predefined sticker Links instead of the parsed ones.
                            if (Strings.NullToEmpty(link.id).equals("crazy"))
                                stickers.add(Link.STICKER_CRAZY_SUNDAYS);
                            else if (Strings.NullToEmpty(link.id).equals("specials"))
                                stickers.add(Link.STICKER_SPECIALS);
                            else if (Strings.NullToEmpty(link.id).equals("newsletter"))
                                stickers.add(Link.STICKER_NEWSLETTER);
                            else if (Strings.NullToEmpty(link.id).equals("stockhouse"))
                                stickers.add(Link.STICKER_STOCKHOUSE);
                            else if (!Strings.isEmptyOrNull(link.image))
                                stickers.add(link);
                        }
                    }
                }

                // Product flags add their sticker when the XML did not already list it. The
                // duplicate check compares ids, so a "crazy" sticker in the XML together with
                // in_crazy "1" gives one sticker, not two.
                if (this.product.isInCrazy)
                {
                    boolean found = false;
                    for (Link link : stickers)
                        if (Strings.NullToEmpty(link.id).equals(Link.STICKER_CRAZY_SUNDAYS.id))
                        {
                            found = true;
                            break;
                        }
                    if (!found)
                        stickers.add(Link.STICKER_CRAZY_SUNDAYS);
                }
                if (this.product.isInNewsletter)
                {
                    boolean found = false;
                    for (Link link : stickers)
                        if (Strings.NullToEmpty(link.id).equals(Link.STICKER_NEWSLETTER.id))
                        {
                            found = true;
                            break;
                        }
                    if (!found)
                        stickers.add(Link.STICKER_NEWSLETTER);
                }
                if (this.product.isSpecial)
                {
                    boolean found = false;
                    for (Link link : stickers)
                        if (Strings.NullToEmpty(link.id).equals(Link.STICKER_SPECIALS.id))
                        {
                            found = true;
                            break;
                        }
                    if (!found)
                        stickers.add(Link.STICKER_SPECIALS);
                }
                // Any product with an oem gets the stockhouse sticker, with the same duplicate
                // check.
                if (!Strings.isEmptyOrNull(this.product.oem))
                {
                    boolean found = false;
                    for (Link link : stickers)
                        if (Strings.NullToEmpty(link.id).equals(Link.STICKER_STOCKHOUSE.id))
                        {
                            found = true;
                            break;
                        }
                    if (!found)
                        stickers.add(Link.STICKER_STOCKHOUSE);
                }

                // No stickers leaves the array null, which run_update_data treats as "nothing to
                // draw".
                this.product.stickers = (stickers.size() > 0 ? new Link[stickers.size()] : null);
                for (int i = 0; i < stickers.size(); i++)
                    this.product.stickers[i] = stickers.get(i);
                stickers.clear();
            }
            catch (Exception ex) { }

            try
            {
                // Upper tags are text and link pairs. Tags without text are dropped, while a
                // missing link just leaves the tag without a click action.
                this.product.upper_tags = new ArrayList<>();
                NodeList nodes = root.getElementsByTagName("uppertag");
                if (nodes != null && nodes.getLength() > 0)
                {
                    for (int i = 0; i < nodes.getLength(); i++)
                    {
                        Node node = nodes.item(i);
                        if (node.getNodeType() == Node.ELEMENT_NODE)
                        {
                            org.w3c.dom.Element element = (org.w3c.dom.Element) node;
                            String[] item = new String[] {null, null};
                            try { item[0] = element.getElementsByTagName("uppertag_text").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception ex) { }
                            try { item[1] = element.getElementsByTagName("uppertag_link").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception ex) { }
                            if (!Strings.isEmptyOrNull(item[0]))
                                this.product.upper_tags.add(item);
                        }
                    }
                }
            }
            catch (Exception ex) { }

            // Rating number, rating image and header are read only from the first reviews element.
            NodeList reviews = root.getElementsByTagName("reviews");
            if (reviews != null && reviews.getLength() > 0)
            {
                Node node = reviews.item(0);
                if (node.getNodeType() == Node.ELEMENT_NODE)
                {
                    org.w3c.dom.Element element = (org.w3c.dom.Element) node;
                    try { this.product.rating = Integer.parseInt(element.getElementsByTagName("rating_number").item(0).getChildNodes().item(0).getNodeValue()); } catch (Exception ex) { }
                    try { this.product.rating_image = element.getElementsByTagName("rating_image").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception ex) { }
                    try { this.product.rating_header = element.getElementsByTagName("users_rating_header").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception ex) { }
                }
            }

            if (this.product == null) return(false);

            // One slot is allocated per image element; a slot stays null when its element has no
            // text.
            NodeList images = root.getElementsByTagName("image");
            if (images != null && images.getLength() > 0)
            {
                this.product.images = new String[images.getLength()];
                for (int i = 0; i < images.getLength(); i++)
                {
                    Node node = images.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE)
                    {
                        org.w3c.dom.Element element = (org.w3c.dom.Element) node;
                        try { this.product.images[i] = element.getChildNodes().item(0).getNodeValue(); } catch (Exception ex) { }
                    }
                }
            }

            if (this.product == null) return(false);

            // Otherwise the big images come from imagebig elements. When those are missing,
            // images_big stays at its default, and the pager shows no pages.
            if (DataManager.LOW_MEMORY_DEVICE)
            {
                //Στα χαμηλά σε μνήμη θα χρησιμοποιηθούν οι μικρές εικόνες χωρίς να ανησυχούμε για performance
                this.product.images_big = this.product.images;
            }
            else
            {
                NodeList images_big = root.getElementsByTagName("imagebig");
                if (images_big != null && images_big.getLength() > 0)
                {
                    this.product.images_big = new String[images_big.getLength()];
                    for (int i = 0; i < images_big.getLength(); i++)
                    {
                        Node node = images_big.item(i);
                        if (node.getNodeType() == Node.ELEMENT_NODE)
                        {
                            org.w3c.dom.Element element = (org.w3c.dom.Element) node;
                            if (this.product == null) return(false);
                            try {this.product.images_big[i] = element.getChildNodes().item(0).getNodeValue(); } catch (Exception ex) { }
                        }
                    }
                }
            }

            if (this.product == null) return(false);
            // A fresh review list is built from every comment element in the document. comments
            // counts only the reviews actually created, which decides has_more_reviews below.
            this.product.reviews = new ArrayList<>();
            NodeList reviews_list = root.getElementsByTagName("comment");
            int comments = 0;
            if (reviews_list != null && reviews_list.getLength() > 0)
            {
                for (int i = 0; i < reviews_list.getLength(); i++)
                {
                    Node node = reviews_list.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE)
                    {
                        org.w3c.dom.Element element = (org.w3c.dom.Element) node;

                        Review review = null;
                        try { review = new Review(element.getChildNodes().item(0).getNodeValue()); } catch (Exception ex) { }
                        if (this.product == null) return(false);
                        if (review != null)
                        {
                            comments++;
                            this.product.reviews.add(review);
                        }
                    }
                }
            }

            if (this.product == null) return(false);
            // Related products come from alsoitem elements, each read with the also-prefixed tag
            // names and normalized the same way as the main product.
            this.product.relatives = new ArrayList<>();
            NodeList relatives = root.getElementsByTagName("alsoitem");
            if (relatives != null && relatives.getLength() > 0)
            {
                for (int i = 0; i < relatives.getLength(); i++)
                {
                    Node node = relatives.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE)
                    {
                        org.w3c.dom.Element element = (org.w3c.dom.Element) node;
                        Product relative = new Product();
                        try { relative.id = element.getElementsByTagName("alsoid").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception ex) { }
                        try { relative.title = element.getElementsByTagName("alsotitle").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception ex) { }
                        try { relative.category = element.getElementsByTagName("alsocategory").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception ex) { }
                        try { relative.price = DataManager.fixPrice(element.getElementsByTagName("alsoprice").item(0).getChildNodes().item(0).getNodeValue(), true); } catch (Exception ex) { }
                        try { relative.price_old = DataManager.fixPrice(element.getElementsByTagName("alsopriceold").item(0).getChildNodes().item(0).getNodeValue(), false); } catch (Exception ex) { }
                        try { relative.price_last_30 = DataManager.fixPrice(element.getElementsByTagName("alsoprice30").item(0).getChildNodes().item(0).getNodeValue(), false); } catch (Exception ex) { }
                        try { relative.availability = relative.FixAvailabilityText(element.getElementsByTagName("alsoavail").item(0).getChildNodes().item(0).getNodeValue()); } catch (Exception ex) { }
                        try { relative.rating = Integer.parseInt(element.getElementsByTagName("rating_number").item(0).getChildNodes().item(0).getNodeValue()); } catch (Exception ex) { }
                        try { relative.link = element.getElementsByTagName("alsolink").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception ex) { }
                        try { relative.max_quantity = Integer.parseInt(element.getElementsByTagName("alsomax_quantity").item(0).getChildNodes().item(0).getNodeValue()); } catch (Exception ex) { }
                        try { relative.super_code = element.getElementsByTagName("supercode").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception ex) { }
                        // When alsoimage is missing or empty, the related product is given its
                        // list image by SetImageForList.
                        try
                        {
                            Node image_text = element.getElementsByTagName("alsoimage").item(0).getChildNodes().item(0);
                            String image = image_text == null ? null : image_text.getNodeValue();
                            if (!Strings.isEmptyOrNull(image))
                                relative.images = new String[] {image};
                            else
                                relative.SetImageForList();
                        }
                        catch (Exception ex) { }
                        // Same super-code rule as the main product; it makes the grid's basket
                        // button open the product instead of adding it.
                        relative.isSuperCode = !Strings.isEmptyOrNull(relative.id) && (relative.id.equals("1") || relative.id.equals(Strings.NullToEmpty(relative.super_code)));
                        if (this.product == null) return(false);
                        relative.FixFloatPrices();
                        this.product.relatives.add(relative);
                    }
                }
            }

            if (this.product == null) return(false);
            // Combo items without a combo_id leave their slot null, so the array length still
            // equals the number of combo_item elements.
            this.product.combo_items = null;
            NodeList combo_items = root.getElementsByTagName("combo_item");
            if (combo_items != null && combo_items.getLength() > 0)
            {
                this.product.combo_items = new ComboItem[combo_items.getLength()];
                for (int i = 0; i < combo_items.getLength(); i++)
                {
                    Node node = combo_items.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE)
                    {
                        org.w3c.dom.Element element = (org.w3c.dom.Element) node;
                        ComboItem cb = new ComboItem();
                        try { cb.id = element.getElementsByTagName("combo_id").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception ex) { }
                        try { cb.text = element.getElementsByTagName("combo_text").item(0).getChildNodes().item(0).getNodeValue(); } catch (Exception ex) { }
                        try { cb.available = element.getElementsByTagName("combo_avail").item(0).getChildNodes().item(0).getNodeValue().equals("1"); } catch (Exception ex) { }
                        try { cb.selected = element.getElementsByTagName("combo_selected").item(0).getChildNodes().item(0).getNodeValue().equals("1"); } catch (Exception ex) { }
                        if (!Strings.isEmptyOrNull(cb.id))
                        {
                            if (this.product == null) return(false);
                            this.product.combo_items[i] = cb;
                        }
                    }
                }
            }

            //Ανάλυση αποθήκευση σε αρχείο
            this.has_more_reviews = comments >= 6;
            // With six or more comments, has_more_reviews is set and the last parsed comment is
            // dropped. For example, 6 parsed comments leave 5 shown.
            if (this.has_more_reviews) //Το τελευταίο σχόλιο δεν εμφανίζεται, δηλώνει μόνο ότι υπάρχουν κι άλλα
                this.product.reviews.remove(this.product.reviews.size() - 1);

            // A product is rejected when it has no price and either no images or a single image
            // matching nothere_iphone.png. The caller then shows "not found" because product is
            // still non-null.
            if (Strings.isEmptyOrNull(this.product.price) && (this.product.images == null || this.product.images.length == 0 || (this.product.images.length == 1 && Strings.Contains("nothere_iphone.png", this.product.images[0]))))
                return(false);

            // These keys must match what run_bg_read_serial_file reads back; a missing key there
            // triggers a full download.
            Map<String, Object> serial = new HashMap<>();
            serial.put("fragment_title", BREADCRUMB_TITLE);
            serial.put("product", this.product);
            serial.put("more_reviews", this.has_more_reviews);
            serial.put("pageReviews", this.pageReviews);

            try
            {
                // A failed write is only logged; parsing still succeeds, and the next open simply
                // downloads again.
                LocalFiles.WriteStringToFile(this.serialFile, Strings.NullToEmpty(Serializer.ObjectToString(serial)));
            }
            catch (Exception ex)
            {
                ErrorHandler.PrintError(ex);
            }

            return(true);
        }
        catch (Exception ex)
        {
            // The error report and the log include the file contents read before the file is
            // deleted. The product is cleared, which the caller takes as a network-style failure.
            ErrorHandler.PostError(ex, Strings.NullToEmpty(UNIQUE_TAG) + "\n" + LocalFiles.ReadFileContents(this.fragmentFile));
            Log.e("XML", "PRODUCT XML: " + LocalFiles.ReadFileContents(this.fragmentFile));
            this.product = null;
            this.fragmentFile.delete();
            this.serialFile.delete();
        }
        return(false);
    }

    // Pager adapter for the product images. Each page shows a progress view until its image has
    // loaded, and tapping it opens a full-screen dialog at that index.
    private class ViewPagerAdapter extends PagerAdapter
    {
        private LayoutInflater layoutInflater;
        private String[] images = null;

        public ViewPagerAdapter()
        {
            this.layoutInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount()
        {
            // With no images set, the pager has no pages; this is also the state until
            // run_update_data calls SetImages.
            return(this.images == null ? 0 : this.images.length);
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            // Each page object is the inflated view itself, which is why this is an identity
            // check.
            return (object == view);
        }

        /**
         * Failures while removing a page are ignored.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            try
            {
                container.removeView((View)object);
            }
            catch (Exception ex) { }
        }

        @Override
        public int getItemPosition(Object object)
        {
            // POSITION_NONE makes the pager discard and rebuild every page on
            // notifyDataSetChanged, so replacing the images on a variant reload never leaves old
            // images showing.
            return POSITION_NONE;
        }

        /**
         * Setting new images notifies the pager at once, which rebuilds all pages.
         */
        public void SetImages(String[] images)
        {
            this.images = images;
            this.notifyDataSetChanged();
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position)
        {
            final ViewGroup view;

            try
            {
                // A position outside the array, or a null array, gives a page without an image.
                final String image_url = (this.images != null && position < this.images.length ? this.images[position] : null);

                // The layout is inflated without a parent, so the page size comes only from the
                // layout params passed to addView below.
                view = (ViewGroup)this.layoutInflater.inflate(R.layout.product_image, null);
                final ImageView viewImage = (ImageView)view.findViewById(R.id.product_image);
                final View viewProgress = view.findViewById(R.id.product_progress);
                view.setOnClickListener(null);

                // The progress view is visible first and is hidden by the download callback, or
                // immediately when there is no URL.
                viewProgress.setVisibility(View.VISIBLE);
                if (image_url != null)
                {
                    viewImage.setVisibility(View.VISIBLE);
                    new com.galneno.controls.objects.ImageDownloader().DownloadImage(viewImage, image_url, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                viewProgress.setVisibility(View.GONE);
                            }
                            catch (Exception ex)
                            {
                                ErrorHandler.PrintError(ex);
                            }
                        }
                    });
                    // Only pages with an image are clickable; the dialog receives the whole
                    // product and this page's index.
                    view.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            try
                            {
                                new ImageWebDialog(getActivity(), product, position).Show();
                            }
                            catch (Exception ex)
                            {
                                ErrorHandler.PrintError(ex);
                            }
                        }
                    });
                }
                else
                    viewProgress.setVisibility(View.GONE);

                // Each page matches the pager's height, which is recomputed on rotation by
                // FixImagesTransformations.
                container.addView(view, Views.newLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, viewPagerHeight));
                return(view);
            }
            catch (Exception ex)
            {
                ErrorHandler.PrintError(ex);
            }
            // Returning null after a failure leaves the pager with no object for that position.
            return(null);
        }

    }

}

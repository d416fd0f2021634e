package gr.cyravio.eshop.gr.statics;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.Dialogs;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.activities.MainActivity;
import gr.cyravio.eshop.gr.dialogs.BasketDialog;
import gr.cyravio.eshop.gr.dialogs.LoadingDialog;
import gr.cyravio.eshop.gr.dialogs.ProductListDialog;
import gr.cyravio.eshop.gr.dialogs.WebDialog;
import gr.cyravio.eshop.gr.fragments.CheckoutBasketFragment;
import gr.cyravio.eshop.gr.fragments.CheckoutFragment;
import gr.cyravio.eshop.gr.fragments.CheckoutOrderDetails;
import gr.cyravio.eshop.gr.structures.ApplicationClass;
import gr.cyravio.eshop.gr.structures.Link;
import gr.cyravio.eshop.gr.structures.Product;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Static class used for parsing url links or scheme string to specific functions
 * Scheme should start with eshopgr://functionName
 * Example: eshopgr://inweb/[any_array_param]?paramName1=paramValue1&paramName2=paramValue2&.....
 */
public class UrlParser {

    public static final String SCHEME = "eshopgr://";
    /**
     * ParseUrl puts this host in place of the older web host when it rewrites old web links, and
     * two of the SITE_LINK_URL entries use it.
     */
    public static final String WEB_DOMAIN = "www.retailer.example";
    /**
     * Four site roots: the http and https forms of two hosts.
     */
    public static final String[] SITE_LINK_URL = {
            "http://" + WEB_DOMAIN + "/",
            "http://www.retailer-alt.example/",
            "https://" + WEB_DOMAIN + "/",
            "https://www.retailer-alt.example/"
    };
    /**
     * Host of app page links; APP_LINK and APP_LINK_SECURE below prefix it with http and https.
     */
    public static final String APP_DOMAIN = "app.retailer.example";
    /**
     * ParseUrl compares the lowercased url against this and APP_LINK_SECURE to decide whether the
     * link names an app page, then strips both prefixes to get the page path and query.
     */
    public static final String APP_LINK = "http://" + APP_DOMAIN + "/";
    public static final String APP_LINK_SECURE = "https://" + APP_DOMAIN + "/";
    public static final String GAI_DEEP_LINK = "android-app://gr.cyravio.eshop.gr/eshopgr/";



    /**
     * Convert url link to scheme string and parse it as new input
     * @param url Url link (app link to <FRAGMENT>.php?....)
     * @return Parsed Fragment
     */
    public static Fragment ParseLink(String url) {
        // Passes false, so a matching page is shown and not only built.
        return ParseLink(url, false);
    }

    /**
     * Trims the input, returns null for null or blank text, and routes by prefix; the prefix test
     * lowercases the url first, so the scheme name is matched regardless of case here.
     * only_get_fragment is passed through unchanged to whichever parser runs.
     */
    public static Fragment ParseLink(String url, boolean only_get_fragment) {
        // Trimming happens before the emptiness test, so input made only of spaces also returns
        // null.
        url = (url == null) ? null : url.trim();

        if(Strings.isEmptyOrNull(url))
            return null;

        if(url.toLowerCase().startsWith(SCHEME))
            return ParseScheme(url, only_get_fragment);
        else
            return ParseUrl(url, only_get_fragment);
    }


    /**
     * Parse scheme input from string
     * @param scheme_string Input string
     */
    private static Fragment ParseScheme(String scheme_string, boolean only_get_fragment) {
        // ParseUrl passes null when its rewrite fails, so null becomes "" here and is then
        // rejected by the prefix test below.
        scheme_string = Strings.NullToEmpty(scheme_string).trim();

        if(ApplicationClass.DEBUG_MODE)
            Log.e("ParseSchemeString", "Process initialized with input: " + scheme_string);

        try
        {
            // The prefix must match exactly; anything else returns null without touching the
            // basket, offers or any other state.
            if(!scheme_string.startsWith(SCHEME))
                return null;

            Bundle bundle = new Bundle();
            String append = scheme_string.substring(SCHEME.length());
            String[] splitted = append.split("/");

            // String.split always yields at least one element, so splitted[0] exists even for an
            // empty path; every branch below compares against the tag returned by
            // FragmentNavigator.fixFragmentTag, not the raw segment.
            String fragment = FragmentNavigator.fixFragmentTag(splitted[0]);

            // A "command" first segment never loads a page; ExecuteRemoteCommand reads the
            // remaining raw segments itself.
            if(fragment.equalsIgnoreCase("command"))
            {
                ExecuteRemoteCommand(splitted);



                // Commands give no fragment, so the caller always gets null here.
                return null;
            }
            else
            {
                // The three positional fields stay empty when the path has no segment after the
                // name, which the map branch relies on when building its URI.
                String paramCaption = "", paramDetails = "", paramPreURL = "";
                StringBuilder paramArguments = new StringBuilder();
                StringBuilder extraOfferCodes = new StringBuilder();
                StringBuilder extraOfferDates = new StringBuilder();


                //IF: Has params
                if(splitted.length >= 2)
                {
                    //FOR: Parse all params
                    for(int i = 1; i < splitted.length; i++)
                    {
                        // Each segment after the first is decoded once; a decoded segment without
                        // any of "/", "?", "&" or "=" adds nothing to the bundle in this loop.
                        String decoded_piece = URLDecoder.decode(splitted[i], "UTF-8");

                        //IF: Allow only bundle insertion bellow
                        if(decoded_piece.contains("/") || decoded_piece.contains("?") || decoded_piece.contains("&") || decoded_piece.contains("="))
                        {
                            //FOR: Parse with "/"
                            String[] slash_splitted = decoded_piece.split("/");
                            // The decoded segment is broken down by "/", then "?", then "&".
                            // Example: segment "id%3D5%26title%3DSale" decodes to
                            // "id=5&title=Sale" and yields id=5 and title=Sale; a decoded piece
                            // "a/b=c" yields only b=c.
                            for (int n = 0; n < slash_splitted.length; n++)
                            {
                                //FOR: Parse with "?"
                                String[] mark_splitted = slash_splitted[n].split("\\?");
                                for (int m = 0; m < mark_splitted.length; m++)
                                {
                                    //FOR: Parse with "&"
                                    String[] and_splitted = mark_splitted[m].split("&");
                                    for (int a = 0; a < and_splitted.length; a++)
                                    {
                                        // Only pieces with exactly one "=" and text on both sides
                                        // are kept, so "flag", "k=", "=v" and "url=a=b" are
                                        // dropped; a later piece with the same key overwrites an
                                        // earlier one.
                                        String[] equal_splitted = and_splitted[a].split("=");

                                        //IF: Splitted in 2 (Key/Value)
                                        if(equal_splitted.length == 2 && !equal_splitted[0].equals("") && !equal_splitted[1].equals(""))
                                            bundle.putString(equal_splitted[0], equal_splitted[1]);
                                    }
                                }
                            }
                        }
                    }

                    //IF: All tables requested
                    if(bundle.containsKey("table") && Strings.NullToEmpty(bundle.getString("table")).equals("*"))
                        bundle.putString("table", "TEL,PER,EPI,HAP,ANA,TLS,MSC");

                    // Segment 1 is read again, split on "&" only; because this runs after the loop
                    // above, its pairs overwrite same-named keys taken from later segments.
                    String main_params = URLDecoder.decode(splitted[1],"UTF-8");
                    String[] main_params_splitted = main_params.split("&"); //Split main params by &
                    for(int i = 0; i < main_params_splitted.length; i++)
                    {
                        String[] equals_splitted = main_params_splitted[i].split("=");
                        if(equals_splitted.length == 2 && !Strings.isEmptyOrNull(equals_splitted[0]) && !Strings.isEmptyOrNull(equals_splitted[1]))
                            bundle.putString(equals_splitted[0], equals_splitted[1]);
                    }

                    paramCaption = URLDecoder.decode(splitted[1],"UTF-8");
                    paramDetails = splitted.length >= 3 ? URLDecoder.decode(splitted[2],"UTF-8") : "";
                    paramPreURL = splitted.length >= 4 ? URLDecoder.decode(splitted[3],"UTF-8") : "";


                    //IF: Has extra params
                    if(splitted.length >= 5)
                    {
                        // Segments from index 4 on are sorted: offer=CODE adds one code,
                        // offer_date=D1,D2 adds each date, and anything else, including values
                        // holding more than one "=", is joined into paramArguments with "|". E.g.
                        // "offer=A", "offer_date=D1,D2", "x=1" give codes "A", dates "D1,D2" and
                        // arguments "x=1".
                        for(int i = 4; i < splitted.length; i++)
                        {
                            String decoded_param = URLDecoder.decode(splitted[i],"UTF-8");
                            String[] equal_splitted = decoded_param.split("=");

                            //IF: Key/value param
                            if(equal_splitted.length == 2)
                            {
                                if(equal_splitted[0].equalsIgnoreCase("offer"))
                                {
                                    // The comma is added only once a code is present, so codes A,
                                    // B and C give "A,B,C" with no leading separator.
                                    extraOfferCodes.append(extraOfferCodes.length() > 0 ? "," : "");
                                    extraOfferCodes.append(equal_splitted[1]);
                                }
                                else if(equal_splitted[0].equalsIgnoreCase("offer_date"))
                                {
                                    String[] offer_dates = equal_splitted[1].split(",");

                                    //FOR: All dates
                                    for(int o = 0; o < offer_dates.length; o++)
                                    {
                                        extraOfferDates.append(extraOfferDates.length() > 0 ? "," : "");
                                        extraOfferDates.append(offer_dates[o]);
                                    }
                                }
                                else
                                {
                                    paramArguments.append(paramArguments.length() > 0 ? "|" : "");
                                    paramArguments.append(decoded_param);
                                }
                            }
                            else
                            {
                                paramArguments.append(paramArguments.length() > 0 ? "|" : "");
                                paramArguments.append(decoded_param);
                            }
                        }
                    }

                }



                // Debug output only; the values logged are the ones collected above.
                if(ApplicationClass.DEBUG_MODE)
                    Log.e("ParseSchemeString", "Params list\nparamCaption: " + paramCaption + "\nparamPreURL: " + paramPreURL + "\nparamArguments: " + paramArguments.toString() + "\nextraOfferCode: " + extraOfferCodes.toString() + "\nextraOfferDate: " + extraOfferDates.toString());



                //Store offers passed as extra params
                if(extraOfferCodes.length() > 0)
                {
                    // Both lists are split on ",", so "A,B" and "D1" give arrays of two and one
                    // entries; with no dates at all the dates array is one empty string, because
                    // "".split(",") returns [""].
                    String codes[] = extraOfferCodes.toString().split(",");
                    String dates[] = extraOfferDates.toString().split(",");

                    DataManager.user.AddOffers(codes,dates);
                }

                //Store offers passed in bundle
                String codes[] = Strings.NullToEmpty(bundle.getString("offer_code")).split(",");
                String dates[] = Strings.NullToEmpty(bundle.getString("offer_date")).split(",");
                if(codes.length > 0 && !Strings.isEmptyOrNull(codes[0]))
                    DataManager.user.AddOffers(codes,dates);




                // From here on every named branch handles its own action and returns null, except
                // inweb with a tail, which fills the bundle and falls through to the fragment load
                // at the end.
                if(fragment.equalsIgnoreCase("web"))
                {
                    // Needs a tail after the first "/" and more than four characters in all; "web"
                    // alone skips straight to dismissing the loading dialog.
                    if(append.length() > 4 && append.contains("/"))
                    {
                        // The tail is taken raw, before decoding, and keeps any later "/"
                        // characters, so a whole address survives even though splitted cut it
                        // apart.
                        String url = append.substring(append.indexOf("/") + 1);

                        if(url.toLowerCase().startsWith("http"))
                            Application.current_activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URLDecoder.decode(url,"UTF-8"))));
                        else
                        {
                            //IF: Detect parameters contained inside the url
                            if(url.contains("="))
                            {
                                // ParseUrl builds tails such as "title=...&url=https%3A%2F%2F...",
                                // so splitting on "&" and decoding each value puts the real
                                // address under "url"; pairs with other than one "=" are skipped.
                                String[] url_splitted = url.split("&");
                                for(int i = 0; i < url_splitted.length; i++)
                                {
                                    String[] equal_splitted = url_splitted[i].split("=");
                                    if(equal_splitted.length == 2)
                                        bundle.putString(equal_splitted[0], URLDecoder.decode(equal_splitted[1],"UTF-8"));
                                }
                            }


                            // The url key may come from this tail or from the earlier segment
                            // passes; without it the whole tail is decoded and opened as the
                            // address.
                            if(bundle.containsKey("url"))
                                Application.current_activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(bundle.getString("url"))));
                            else
                                Application.current_activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URLDecoder.decode(url,"UTF-8"))));
                        }
                    }

                    // Dismissed whether or not an address was opened, so a web link without a tail
                    // still clears the loading dialog.
                    LoadingDialog.Dismiss();

                    //Exit after url open
                    return null;
                }
                else if(fragment.equalsIgnoreCase("back") || fragment.equalsIgnoreCase("pop_back") || fragment.equalsIgnoreCase("popback"))
                {
                    // Three spellings reach the same pop, and no fragment is shown afterwards.
                    FragmentNavigator.popBack();

                    //Exit from deep linking
                    return null;
                }
                else if(fragment.equalsIgnoreCase("add_to_basket"))
                {
                    // Only the id is set on the new Product before it goes to
                    // DataManager.AddToBasket; a link without an id changes nothing and shows no
                    // dialog.
                    if(!Strings.isEmptyOrNull(bundle.getString("id")))
                    {
                        Product product = new Product();
                        product.id = bundle.getString("id");
                        DataManager.AddToBasket(product);

                        // BasketDialog failures are swallowed so the basket screen refresh below
                        // still runs.
                        try{ new BasketDialog(Application.current_activity, product); }catch (Exception ignored){}

                        CheckoutBasketFragment.RefreshIfVisible();
                    }

                    return null;
                }
                else if(fragment.equalsIgnoreCase("remove_from_basket"))
                {
                    if(!Strings.isEmptyOrNull(bundle.getString("id")))
                    {
                        // Removal is by the id string; without an id neither the removal nor the
                        // refresh happens.
                        DataManager.RemoveFromBasket(bundle.getString("id"));
                        CheckoutBasketFragment.RefreshIfVisible();
                    }

                    return null;
                }
                else if(fragment.equalsIgnoreCase("clear_basket"))
                {
                    // The basket is cleared and refreshed now, then cleared and refreshed once
                    // more 1000 ms later on the UI thread.
                    DataManager.ClearBasket();

                    CheckoutBasketFragment.RefreshIfVisible();

                    //Recheck after
                    Threads.RunOnUI(() -> {

                        DataManager.ClearBasket();

                        CheckoutBasketFragment.RefreshIfVisible();

                    }, 1000);

                    return null;
                }
                else if(fragment.equalsIgnoreCase("map"))
                {
                    // Builds a geo: URI from the positional fields: caption "37.9,23.7", details
                    // "Store" and preURL "Main St" give "geo:37.9,23.7?q=37.9,23.7(Store+Main
                    // St)". With all three empty the URI stays empty.
                    String uri = "";

                    if(!Strings.isEmptyOrNull(paramCaption))
                        uri = "geo:" + paramCaption + "?q=" + paramCaption;

                    if(!Strings.isEmptyOrNull(paramDetails) || !Strings.isEmptyOrNull(paramPreURL))
                        uri += "(" + Strings.NullToEmpty(paramDetails) + "+" + Strings.NullToEmpty(paramPreURL) + ")";

                    Intent gmmIntentUri = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    Application.current_activity.startActivity(gmmIntentUri);

                    LoadingDialog.Dismiss();

                    return null;
                }
                else if(fragment.equalsIgnoreCase("inwebdialog"))
                {
                    // A live activity is needed to host the WebDialog; the tail after the first
                    // "/" is either a direct http address or a url= or data= parameter.
                    if(Application.current_activity != null && append.length() > 4 && append.contains("/"))
                    {
                        String url = append.substring(append.indexOf("/") + 1);

                        //IF: Direct url
                        if(url.toLowerCase().startsWith("http"))
                            new WebDialog(Application.current_activity).ShowUrl(URLDecoder.decode(url,"UTF-8"));
                        else
                        {
                            //IF: Has url param in bundle
                            if(url.contains("url="))
                                new WebDialog(Application.current_activity).ShowUrl(URLDecoder.decode(url.substring(url.indexOf("url=") + 4),"UTF-8"));
                            else if(url.contains("data=")) //Otherwise load data
                                new WebDialog(Application.current_activity).ShowData(URLDecoder.decode(url.substring(url.indexOf("data=") + 5),"UTF-8"));
                        }
                    }

                    // Reached on every inwebdialog path, including when no activity was available.
                    LoadingDialog.Dismiss();

                    //Exit after url open
                    return null;
                }
                else if(fragment.equalsIgnoreCase("list_dialog"))
                {
                    // The whole bundle of collected pairs is passed to ProductListDialog.
                    new ProductListDialog(bundle);

                    LoadingDialog.Dismiss();

                    //Exit after dialog open
                    return null;
                }
                else if(fragment.equalsIgnoreCase("inweb"))
                {
                    // Unlike web, inweb does not return when it has a tail: an http tail is opened
                    // externally and also stored under "url", a parameter tail is merged into the
                    // bundle, and then the fragment load below receives the bundle.
                    if(append.length() > 4 && append.contains("/"))
                    {
                        String url = append.substring(append.indexOf("/") + 1);

                        if(url.toLowerCase().startsWith("http"))
                        {
                            Application.current_activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URLDecoder.decode(url,"UTF-8"))));
                            // The decoded address goes into the bundle so the fragment loaded
                            // below can read it.
                            bundle.putString("url", URLDecoder.decode(url,"UTF-8"));
                        }
                        else
                        {
                            //IF: Detect parameters contained inside the url
                            if(url.contains("="))
                            {
                                String[] url_splitted = url.split("&");
                                for(int i = 0; i < url_splitted.length; i++)
                                {
                                    String[] equal_splitted = url_splitted[i].split("=");
                                    if(equal_splitted.length == 2)
                                        bundle.putString(equal_splitted[0], URLDecoder.decode(equal_splitted[1],"UTF-8"));
                                }
                            }
                        }
                    }
                    else
                    {
                        // Without a tail there is nothing to load, so inweb exits here with no
                        // fragment.
                        LoadingDialog.Dismiss();

                        //Exit
                        return null;
                    }
                }
                else if(fragment.equalsIgnoreCase("message"))
                {
                    // A message box is shown only with a current activity and a "text" key;
                    // "title", "button" and "link" are optional.
                    if(Application.current_activity != null)
                    {
                        if(bundle.getString("text") != null)
                        {
                            Dialog dialog = Dialogs.DressedMessageBox(Application.current_activity, R.layout.dialog_message_box, bundle.getString("title"), bundle.getString("text"), () -> {
                                try{ if(bundle.getString("link") != null) ParseLink(bundle.getString("link")); }catch (Exception e){ ErrorHandler.PrintError(e); }
                            });

                            // The button label is replaced through the view tagged button_positive
                            // inside R.id.dialog_base, only when the dialog was created and a
                            // "button" key exists.
                            if(dialog != null)
                                if(bundle.getString("button") != null)
                                    ((TextView)dialog.findViewById(R.id.dialog_base).findViewWithTag("button_positive")).setText(bundle.getString("button"));
                        }
                    }

                    LoadingDialog.Dismiss();

                    //Exit after message open
                    return null;
                }
                else if(fragment.equalsIgnoreCase("multilinks") && splitted.length > 1)
                {
                    // The raw, undecoded segment 1 goes to Link.ShowMultiLinks. Without a segment
                    // 1 this branch is skipped and "multilinks" falls through to the fragment
                    // load.
                    Link.ShowMultiLinks(splitted[1]);
                    return null;
                }
                else if(fragment.equalsIgnoreCase("app"))
                {
                    // Tries the scheme_android target first, then the package, and separately
                    // fires the notify request; app_opened stops the package fallback from running
                    // after a successful start.
                    boolean app_opened = false;

                    //IF: Exists scheme_android param
                    if(bundle.getString("scheme_android") != null)
                    {
                        try
                        {
                            // scheme_android is read again from the last raw path segment, not
                            // from the bundle, by parsing that segment's query parameters with
                            // Strings.UrlParamsToBundle.
                            String[] splitted_link = append.split("/");
                            String link = splitted_link[splitted_link.length - 1];

                            //Get all params of the last path segment
                            Bundle bundle_params = Strings.UrlParamsToBundle(link, false);


                            if(bundle_params.containsKey("scheme_android"))
                            {
                                String scheme = bundle_params.getString("scheme_android");

                                String extras_intent = null;
                                if(scheme.contains("?") && !scheme.endsWith("?"))
                                    extras_intent = scheme.substring(scheme.indexOf("?")+1);
                                else if(scheme.contains("//") && !scheme.endsWith("//"))
                                    extras_intent = scheme.substring(scheme.indexOf("//")+1);

                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme));
                                intent.putExtras(Strings.UrlParamsToBundle(!Strings.isEmptyOrNull(extras_intent) ? extras_intent : append, true));
                                // Starts from the current activity when there is one, otherwise
                                // from ApplicationClass.context.
                                if(Application.current_activity != null)
                                    Application.current_activity.startActivity(intent);
                                else
                                    ApplicationClass.context.startActivity(intent);
                            }
                            else
                            {
                                // When the last segment carries no scheme_android, that segment
                                // itself is used as the URI to view.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                if(Application.current_activity != null)
                                    Application.current_activity.startActivity(intent);
                                else
                                    ApplicationClass.context.startActivity(intent);
                            }

                            // Reached only if nothing above threw, so a failed start leaves
                            // app_opened false and lets the package fallback try.
                            app_opened = true;

                        }catch (Exception e){ ErrorHandler.PrintError(e); }
                    }

                    //IF: Exists package param and no scheme was opened
                    if(!app_opened && bundle.getString("package") != null)
                    {
                        try
                        {
                            // The launch intent is null when the package is not installed or has
                            // no launcher entry; then the store page link with "###" replaced by
                            // the package name is opened instead.
                            Intent app_intent = ApplicationClass.context.getPackageManager().getLaunchIntentForPackage(bundle.getString("package"));

                            //IF: Found launch intent
                            if(app_intent != null)
                            {
                                if(Application.current_activity != null)
                                    Application.current_activity.startActivity(app_intent);
                                else
                                    ApplicationClass.context.startActivity(app_intent);
                            }
                            else //Otherwise open third market
                            {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(RemoteFiles.PAGE_THIRD_MARKET_PACKAGE_LINK.replace("###", bundle.getString("package"))));

                                if(Application.current_activity != null)
                                    Application.current_activity.startActivity(intent);
                                else
                                    ApplicationClass.context.startActivity(intent);
                            }
                        }catch (Exception e){ ErrorHandler.PrintError(e); }
                    }

                    //IF: Requested for post notify
                    if(bundle.getString("notify") != null)
                        Threads.RunOnBackground(() -> RemoteFiles.GetRemoteData(bundle.getString("notify")));

                    // Every app path, opened or not, ends by clearing the loading dialog.
                    LoadingDialog.Dismiss();

                    //Exit after app open
                    return null;
                }


                //IF: Load home fragment instead of empty page (hidden command)
                if(Strings.isEmptyOrNull(fragment))
                {
                    // An empty tag means no page to show: the user is taken to MainActivity unless
                    // it is already the current activity.
                    if(Application.current_activity != null && !Application.current_activity.getClass().equals( MainActivity.class ))
                        Application.current_activity.startActivity( new Intent(Application.current_activity, MainActivity.class) );

                    LoadingDialog.Dismiss();

                    //Exit
                    return null;
                }
                else //Load fragment as usual
                {
                    // The fragment receives a copy of the collected pairs, not the working bundle
                    // used by the branches above.
                    Bundle bundle_boolean = new Bundle();
                    bundle_boolean.putAll(bundle);

                    //IF: Running inside MainActivity
                    if(MainActivity.this_static != null && Application.current_activity != null && Application.current_activity.getClass().toString().equals( MainActivity.class.toString()))
                    {
                        // With only_get_fragment the fragment is built by
                        // FragmentNavigator.getFragmentFromTag and returned without being shown;
                        // otherwise showFragment displays it and its result is returned.
                        if(only_get_fragment)
                            return FragmentNavigator.getFragmentFromTag(fragment, bundle_boolean, false);
                        else
                            return FragmentNavigator.showFragment(fragment, bundle_boolean);
                    }
                    else //Otherwise open scheme from Application as any other app
                    {
                        // Outside MainActivity the same scheme string is sent again as an
                        // ACTION_VIEW intent for whichever activity handles it, instead of loading
                        // a fragment here.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse( Strings.NullToEmpty(scheme_string).trim() ));

                        PendingIntent pendingIntent;
                        // FLAG_IMMUTABLE exists only from API 23, so older releases pass
                        // FLAG_ONE_SHOT alone; request code 0 is used for every such link.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            pendingIntent = PendingIntent.getActivity(ApplicationClass.context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                        else
                            pendingIntent = PendingIntent.getActivity(ApplicationClass.context, 0, intent, PendingIntent.FLAG_ONE_SHOT);

                        AlarmManager mgr = (AlarmManager)ApplicationClass.context.getSystemService(Context.ALARM_SERVICE);
                        // The one-shot intent fires from AlarmManager about 100 ms later on
                        // wall-clock RTC time, which does not wake a sleeping device.
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);

                        LoadingDialog.Dismiss();


                        //Exit
                        return null;
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any failure, such as a missing segment, a bad percent escape or no current activity,
            // is posted with the trimmed input, the loading dialog is closed and null is returned.
            ErrorHandler.PostError(e, Strings.NullToEmpty(scheme_string).trim());
            LoadingDialog.Dismiss();

            return null;
        }
    }


    /**
     * Convert url link to scheme string
     * @param url Url link
     */
    private static Fragment ParseUrl(String url, boolean only_get_fragment) {
        // Every branch below sets output_scheme; on failure it becomes null, which ParseScheme
        // turns into an empty string and rejects.
        String output_scheme = "";

        if(ApplicationClass.DEBUG_MODE)
            Log.e("ParseUrlString", "Process initialized with input: " + Strings.NullToEmpty(url));

        try
        {
            //IF: Support image links
            if(url.equalsIgnoreCase("https://www.retailer.example/images/DOA_Iphone.jpg") ||
                url.equalsIgnoreCase("https://www.retailer.example/images/2years_support_Iphone.jpg"))
                output_scheme = SCHEME + "inwebdialog/url=" + URLEncoder.encode(url, "UTF-8");
            else if(!url.toLowerCase().startsWith(APP_LINK) && !url.toLowerCase().startsWith(APP_LINK_SECURE))
            {
                //IF: Old web links
                if(url.contains("web.retailer.example"))
                {
                    // Links on the older web host get WEB_DOMAIN in its place; the address and a
                    // fixed title are URL-encoded so the "/" and "&" inside them cannot split the
                    // scheme path.
                    output_scheme = SCHEME + "web/title=" + URLEncoder.encode("Retailer web page", "UTF-8") + "&url=" + URLEncoder.encode(url.replace("web.retailer.example", WEB_DOMAIN), "UTF-8");
                }
                else if(url.contains("www."))
                {
                    //IF: Shop urls
                    if(url.startsWith("http://www.") || url.startsWith("https://www."))
                        output_scheme = SCHEME + "web/title=" + URLEncoder.encode("Retailer web page", "UTF-8") + "&url=" + URLEncoder.encode(url, "UTF-8");
                    else
                        output_scheme = SCHEME + "web/url=" + URLEncoder.encode("https://" + url, "UTF-8"); //Otherwise load as any other app
                }
                else
                    output_scheme = SCHEME + "home"; //Load home as empty page but leaves the home icon (hidden command)
            }
            else
            {
                // Offer pairs are taken out of the query and stored directly; all other pairs are
                // re-encoded into arguments.
                StringBuilder offer_code = new StringBuilder();
                StringBuilder offer_date = new StringBuilder();
                StringBuilder arguments = new StringBuilder();

                // Removing both prefixes leaves the page path and query, e.g. a secure app link to
                // page.php?id=5&title=Sale leaves "page.php?id=5&title=Sale".
                String path = url.replace(APP_LINK, "").replace(APP_LINK_SECURE, "");
                String url_splitted[] = path.split("\\?");
                // Only the part before the first "?" names the page; it is lowercased and ".php"
                // removed, so "page.php" becomes "page" before FragmentNavigator.fixFragmentTag.
                String fragment = FragmentNavigator.fixFragmentTag(url_splitted[0].toLowerCase().replace(".php", "").toLowerCase());
                String fragment_title = "";


                //IF: Has params
                if(url_splitted.length >= 2)
                {
                    String params[] = url_splitted[1].split("&");
                    for(int i = 0; i < params.length; i++)
                    {
                        String param[] = params[i].split("=");
                        // Pairs must split into exactly two parts, so "flag" and "a=b=c" are
                        // dropped.
                        if(param.length == 2)
                        {
                            // A title is remembered but, not being an offer key, it is also copied
                            // into arguments; "id=5&title=Sale" gives arguments "id=5&title=Sale"
                            // and fragment_title "Sale".
                            if(param[0].equalsIgnoreCase("title"))
                                fragment_title = param[1];

                            if(param[0].equalsIgnoreCase("offer"))
                            {
                                offer_code.append(offer_code.length() > 0 ? "," : "");
                                offer_code.append(param[1]);
                            }
                            else if(param[0].equalsIgnoreCase("offer_date"))
                            {
                                String[] offer_dates = param[1].split(",");

                                //FOR: All dates
                                for(int o = 0; o < offer_dates.length; o++)
                                {
                                    offer_date.append(offer_date.length() > 0 ? "," : "");
                                    offer_date.append(offer_dates[o]);
                                }
                            }
                            else
                            {
                                arguments.append(arguments.length() > 0 ? "&" : "");
                                arguments.append(param[0]);
                                arguments.append("=");
                                // Values are URL-encoded so any "/" they hold cannot start a new
                                // scheme segment when ParseScheme splits the path.
                                arguments.append(URLEncoder.encode(param[1],"utf-8"));
                            }
                        }
                    }
                }


                //Store offers passed as params
                if(offer_code.length() > 0)
                {
                    // Offers are stored here and are not written into the scheme string, so
                    // ParseScheme does not see them again.
                    String codes[] = offer_code.toString().split(",");
                    String dates[] = offer_date.toString().split(",");

                    DataManager.user.AddOffers(codes,dates);
                }


                // Without a title parameter the navigator's title for the page tag is used; an
                // empty result leaves no page_title pair.
                if(fragment_title.length() == 0)
                    fragment_title = FragmentNavigator.getFragmentTitle(fragment);

                if(!Strings.isEmptyOrNull(fragment_title))
                    fragment_title = "page_title=" + URLEncoder.encode(fragment_title, "UTF-8");


                output_scheme = SCHEME + URLEncoder.encode(fragment, "UTF-8") + "/" + fragment_title + (!Strings.isEmptyOrNull(fragment_title) ? "&" : "") + arguments.toString();
            }

        }catch (Exception e)
        {
            // Errors leave no scheme; the passed url is logged and ParseScheme receives null.
            output_scheme = null;
            ErrorHandler.PrintError(e);

            Log.e("URL Parser", "Initial passed url: " + url);
        }

        if(ApplicationClass.DEBUG_MODE)
            Log.e("ParseUrlString", output_scheme != null ? ("New scheme: " + output_scheme) : "No new intent created");

        // The rewritten string is always handed on, so ParseUrl returns whatever ParseScheme
        // returns for it.
        return ParseScheme(output_scheme, only_get_fragment);
    }



    /**
     * Called when remote command found and will be executed
     * @param splitted Scheme command splitted to array
     */
    private static void ExecuteRemoteCommand(String[] splitted)
    {
        if(ApplicationClass.DEBUG_MODE)
            Log.e("ExecuteRemoteCommand", "Method initialized with param: " + splitted.toString());

        // Segments arrive undecoded. Segment 1 names the command and is lowercased; segment 2,
        // when present, holds arguments separated by "&" with fields inside each separated by "#".
        // A missing segment 1 throws here and ends in ParseScheme's error handling.
        String command = splitted[1].toLowerCase();

        if(!command.equals(""))
        {
            //IF: Clear cache command
            if(command.equals("clear_cache"))
                LocalFiles.ClearCacheBySize(0);
            else if(command.equals("debug")) //Enable debug mode
            {
                // Turns on the static flag that gates this class's debug logging, then redraws the
                // drawer if MainActivity exists.
                ApplicationClass.DEBUG_MODE = true;
                //show the DEBUG item of the drawer
                if(MainActivity.this_static != null)
                    MainActivity.this_static.drawer_menu.UpdateDrawer();
            }
            else if(command.equalsIgnoreCase("back") || command.equalsIgnoreCase("popback") || command.equalsIgnoreCase("pop_back")) //Back on stack
            {
                // Same three spellings as the scheme-level back branch.
                FragmentNavigator.popBack();
            }
            else if(command.equals("delete_file") && splitted.length > 2) //Delete file from files folder
            {
                // Each "&"-separated name is appended to LocalFiles.FilesDirectory as given, e.g.
                // "a.json&b.json" deletes two files; a failure on one file does not stop the
                // others.
                String[] files = splitted[2].split("&");
                for (int i = 0; i < files.length; i++)
                    try{ new File(LocalFiles.FilesDirectory + files[i]).delete(); }catch (Exception e){}
            }
            else if(command.equals("add_offer") && splitted.length > 2) //Add offers (multiple) to default user
            {
                StringBuilder offer_codes = new StringBuilder();
                StringBuilder offer_dates = new StringBuilder();

                String[] offers = splitted[2].split("&");
                for (int i = 0; i < offers.length; i++)
                {
                    // Entries are "CODE#DATE": "A#D1&B" gives codes "A,B" and dates "D1,"; the
                    // date separator depends only on the index, so each offer gets a date slot
                    // even without a date.
                    String[] offer = offers[i].split("#");

                    offer_codes.append(offer_codes.length() > 0 ? "," : "");
                    offer_codes.append(offer[0]);

                    offer_dates.append(i > 0 ? "," : "");
                    offer_dates.append(offer.length > 1 ? offer[1] : ""); //No date: AddOffers gives the default expiration
                }
                // Splitting the dates with limit -1 keeps trailing empty strings, so "D1," becomes
                // ["D1", ""] and both arrays have two entries; a plain split would drop the empty
                // date.
                DataManager.user.AddOffers(offer_codes.toString().split(","), offer_dates.toString().split(",", -1));
            }
            else if(command.equals("del_offer") && splitted.length > 2) //Delete specific offers (multiple) to default user
            {
                // Offers are loaded first so removals apply to the stored list; then each
                // "&"-separated code is removed, the "offer" post param is dropped and the list is
                // saved.
                DataManager.user.ReadOffers();

                //FOR: All offers to delete
                for (String delete_offer : splitted[2].split("&"))
                    DataManager.user.offers.remove(delete_offer);

                //The offer param is put back only when offers are left
                Remote.ExtraPostParams.remove("offer");
                DataManager.user.SaveOffers();
            }
            else if(command.equals("add_url_param") && splitted.length > 2) //Add extra post params for remote requests
            {
                String[] params = splitted[2].split("&");
                for (int i = 0; i < params.length; i++)
                {
                    // "key#value" pairs go into Remote.ExtraPostParams; a pair missing either side
                    // is skipped and fields after a second "#" are ignored, e.g. "src#app&x"
                    // stores only src=app.
                    String[] param = params[i].split("#");

                    if(param.length > 1 && !Strings.isEmptyOrNull(param[0]) && !Strings.isEmptyOrNull(param[1]))
                        Remote.ExtraPostParams.put(param[0], param[1]);
                }
            }
            else if(command.equals("del_url_param") && splitted.length > 2) //Remove extra post params for remote requests
            {
                // Keys are removed exactly as written in the segment, with no decoding.
                String[] params = splitted[2].split("&");
                for (String param: params)
                    Remote.ExtraPostParams.remove(param);
            }
            else if(command.equals("set_app_icon") && splitted.length > 2) //Modify application visible icon
            {
                boolean result;
                // The icon name is passed as given and the outcome is logged even when debug mode
                // is off.
                result = ApplicationClass.SetIcon(splitted[2]);

                Log.e("COMMAND", "Setting app icon: " + ((result) ? "success" : "failed"));
            }
            else if(command.equals("set_checkout_option") && splitted.length > 2) //Add extra options for either order or delivery option variables by edittext
            {
                String[] params = splitted[2].split("&");
                for (String param_text : params)
                {
                    // Each "id#value" sets one checkout input: the CheckoutFragment EditText maps
                    // are searched by the R.string.tag_id tag, and if none matches, the views of
                    // the current checkout step are searched.
                    String[] param = param_text.split("#");

                    if (param.length > 1 && !Strings.isEmptyOrNull(param[0]))
                    {
                        //Wait while another thread works with the edits
                        synchronized (UrlParser.class)
                        {
                        // working_with_edits is a busy flag shared with other threads; the class
                        // lock covers only this wait and the set, and the wait polls every 100 ms.
                        while (CheckoutOrderDetails.working_with_edits)
                            try {
                                Thread.sleep(100);
                            } catch (Exception e) {
                            }

                        CheckoutOrderDetails.working_with_edits = true;
                        }
                        // found is shared by both map searches, so the order edits are searched
                        // only when no delivery edit matched.
                        boolean found = false;
                        try
                        {


                        //FOR: Look in delivery edits
                        Iterator<? extends Map.Entry<?, ?>> it_delivery = new HashMap<>(CheckoutFragment.selected_delivery_options_edits).entrySet().iterator();
                        // Iterates a copy of the static map, so it.remove only shrinks the copy;
                        // the loop ends at the first matching edit.
                        while (it_delivery.hasNext() && !found)
                        {
                            EditText edit = (EditText) it_delivery.next().getValue();
                            if (edit != null && Strings.IsEqual((String) edit.getTag(R.string.tag_id), param[0]))
                            {
                                // The value is decoded through DataManager.DecodeUrlParamAsItGets
                                // before it is written.
                                edit.setText(DataManager.DecodeUrlParamAsItGets(param[1]));
                                // The checkout log is written on a background thread with the
                                // command and the new text.
                                Threads.RunOnBackground(() -> CheckoutFragment.CheckoutLog("Order data is unavailable (UrlParser.ExecuteRemoteCommand(" + Strings.PrintArray(splitted) + ")", "Action: ExecuteRemoteCommand on order input " + param[0] + " to set value " + edit.getText()));

                                found = true;
                            }
                            it_delivery.remove();
                        }

                        //IF: Not Found in delivery edits
                        if(!found)
                        {
                            //FOR: Look in order edits
                            Iterator<? extends Map.Entry<?, ?>> it = new HashMap<>(CheckoutFragment.order_options_edits).entrySet().iterator();
                            // Same search over the order edits, again on a copy of the static map.
                            while (it.hasNext() && !found)
                            {
                                EditText edit = (EditText) it.next().getValue();
                                if (edit != null && Strings.IsEqual((String) edit.getTag(R.string.tag_id), param[0]))
                                {
                                    edit.setText(DataManager.DecodeUrlParamAsItGets(param[1]));
                                    Threads.RunOnBackground(() -> CheckoutFragment.CheckoutLog("Order data is unavailable (UrlParser.ExecuteRemoteCommand(" + Strings.PrintArray(splitted) + ")", "Action: ExecuteRemoteCommand on order input " + param[0] + " to set value " + edit.getText()));

                                    found = true;
                                }
                                it.remove();
                            }
                        }


                        }
                        finally
                        {
                        // The busy flag is cleared even if a search throws; otherwise every later
                        // waiter would keep polling forever.
                        CheckoutOrderDetails.working_with_edits = false;
                        }


                        //IF: Not found (look in checkout fragment)
                        if (!found && FragmentNavigator.currentFragment instanceof CheckoutFragment)
                        {
                            // The fallback applies only while a CheckoutFragment is current; the
                            // view is looked up by the same tag within its current step view.
                            CheckoutFragment checkout_fragment = (CheckoutFragment) FragmentNavigator.currentFragment;
                            ViewGroup current_step = (ViewGroup) checkout_fragment.GetStepView();
                            // The type tests below go Spinner, RadioButton, CheckBox, TextView;
                            // both buttons extend TextView, so they must be tested before it.
                            View view_extra = DataManager.GetViewByTag(param[0], R.string.tag_id, current_step);

                            try
                            {
                                //IF: Instance of spinner
                                if (view_extra instanceof Spinner) {
                                    ((Spinner) view_extra).setSelection(Integer.parseInt(param[1]));
                                    // param[1] is a selection index, so "3" selects the fourth
                                    // entry; a non-number throws inside setSelection's argument,
                                    // is swallowed below and no log is written.
                                    Threads.RunOnBackground(() -> CheckoutFragment.CheckoutLog("Order data is unavailable (UrlParser.ExecuteRemoteCommand(" + Strings.PrintArray(splitted) + ")", "Action: ExecuteRemoteCommand on order input " + param[0] + " to set value " + param[1]));
                                } else if (view_extra instanceof RadioButton) {
                                    ((RadioButton) view_extra).setChecked(param[1].equals("1"));
                                    // Only "1" checks the view; "0", "yes" or any other value
                                    // unchecks it.
                                    Threads.RunOnBackground(() -> CheckoutFragment.CheckoutLog("Order data is unavailable (UrlParser.ExecuteRemoteCommand(" + Strings.PrintArray(splitted) + ")", "Action: ExecuteRemoteCommand on order input " + param[0] + " to set value " + (param[1].equals("1") ? "true" : "false")));
                                } else if (view_extra instanceof CheckBox) {
                                    ((CheckBox) view_extra).setChecked(param[1].equals("1"));
                                    Threads.RunOnBackground(() -> CheckoutFragment.CheckoutLog("Order data is unavailable (UrlParser.ExecuteRemoteCommand(" + Strings.PrintArray(splitted) + ")", "Action: ExecuteRemoteCommand on order input " + param[0] + " to set value " + (param[1].equals("1") ? "true" : "false")));
                                } else if (view_extra instanceof TextView) {
                                    // Any other TextView, including an EditText, gets the decoded
                                    // value as text.
                                    TextView textTemp = (TextView)view_extra;
                                    textTemp.setText(DataManager.DecodeUrlParamAsItGets(param[1]));
                                    Threads.RunOnBackground(() -> CheckoutFragment.CheckoutLog("Order data is unavailable (UrlParser.ExecuteRemoteCommand(" + Strings.PrintArray(splitted) + ")", "Action: ExecuteRemoteCommand on order input " + param[0] + " to set value " + param[1]));
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            }
            else if(command.equals("add_checkout_param") && splitted.length > 2) //Add extra order input parameter
            {
                // "key#value" pairs go into CheckoutFragment.extra_checkout_params; both sides
                // must be non-empty, and each addition is logged on a background thread.
                String[] params = splitted[2].split("&");
                for (String param_text : params)
                {
                    String[] param = param_text.split("#");

                    if (param.length > 1 && !Strings.isEmptyOrNull(param[0]) && !Strings.isEmptyOrNull(param[1]))
                    {
                        CheckoutFragment.extra_checkout_params.put(param[0], param[1]);
                        Threads.RunOnBackground(() -> CheckoutFragment.CheckoutLog("Order data is unavailable (UrlParser.ExecuteRemoteCommand(" + Strings.PrintArray(splitted) + ")", "Action: ExecuteRemoteCommand added checkout param " + param[0] + " with value " + param[1]));
                    }
                }
            }
            else if(command.equals("del_checkout_param") && splitted.length > 2) //Delete extra order input parameter
            {
                String[] params = splitted[2].split("&");
                for (String param : params) {
                    // Each key is removed as written, with one background log entry per key.
                    CheckoutFragment.extra_checkout_params.remove(param);
                    Threads.RunOnBackground(() -> CheckoutFragment.CheckoutLog("Order data is unavailable (UrlParser.ExecuteRemoteCommand(" + Strings.PrintArray(splitted) + ")", "Action: ExecuteRemoteCommand removed checkout param " + param));
                }
            }
            else if(command.equals("clear_checkout_param")) //Clear all extra checkout params
            {
                // Removes every extra checkout param at once and logs a single entry.
                CheckoutFragment.extra_checkout_params.clear();
                Threads.RunOnBackground(() -> CheckoutFragment.CheckoutLog("Order data is unavailable (UrlParser.ExecuteRemoteCommand(" + Strings.PrintArray(splitted) + ")", "Action: ExecuteRemoteCommand cleared checkout params"));
            }
            else if(command.equals("clear_account")) //Clear all account data
            {
                // Clears only the user object; clear_all below also wipes the preference files.
                DataManager.user.Clear();
            }
            else if(command.equals("clear_all")) //Clear all databases from shared preferences
            {
                DataManager.user.Clear();
                // commit writes synchronously, so the three preference files are empty before the
                // method continues.
                ApplicationClass.context.getSharedPreferences(LocalFiles.SP_USER, Context.MODE_PRIVATE).edit().clear().commit();
                ApplicationClass.context.getSharedPreferences(LocalFiles.SP_PREFERENCES, Context.MODE_PRIVATE).edit().clear().commit();
                ApplicationClass.context.getSharedPreferences("search", Context.MODE_PRIVATE).edit().clear().commit();
            }
            else if(command.equals("close_application"))
            {
                // Exit is delegated to ApplicationClass.ExitApplication.
                ApplicationClass.ExitApplication();
            }

            // Logged after any command name, including names that matched no branch.
            if(ApplicationClass.DEBUG_MODE)
                Log.e("ExecuteRemoteCommand", "Command: " + command + " executed.");



            //IF: Has extra input, log the next scheme command
            if(splitted.length > 3)
            {
                StringBuilder next_scheme = new StringBuilder();
                for (int i = 3; i < splitted.length; i++) {
                    next_scheme.append(next_scheme.length() > 0 ? "/" : SCHEME);
                    next_scheme.append(splitted[i]);
                }

                if(ApplicationClass.DEBUG_MODE)
                    Log.e("ExecuteRemoteCommand", "Next scheme command: " + next_scheme.toString() + "\nParseSchemeString will be called.");
            }
        }
    }


}

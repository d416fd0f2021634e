/*
 * Keeps the shopper's account, contact, checkout, payment, invoice and social-login data. It saves
 * and restores that data through the "accountdata" shared preferences, and exchanges it with the
 * shop server for password, Facebook and Google login, logout, registration or profile update,
 * account deletion and the wishlist. The login flows send a request off the UI thread and turn the
 * XML reply into a fresh User with CreateFromXML. They then copy it into the shared
 * DataManager.user with CloneFrom, save it, refresh the wishlist, and tell the registered Events
 * listeners on the UI thread. Many instance methods read or write DataManager.user instead of
 * this, so they act as intended only when called on that shared instance. Offer codes live in a
 * map from code to expiry date that is read, validated, saved and copied into
 * Remote.ExtraPostParams under "offer", and getLocation caches the device position for one minute.
 */
package gr.cyravio.eshop.gr.structures;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;
import android.widget.Toast;

import com.galneno.controls.objects.Remote;
import com.galneno.controls.objects.Result;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.Dialogs;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.GPS;
import com.galneno.controls.statics.Log;
import com.galneno.controls.statics.Serializer;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.facebook.login.LoginManager;
import com.huawei.hms.maps.model.LatLng;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.activities.MainActivity;
import gr.cyravio.eshop.gr.dialogs.LoadingDialog;
import gr.cyravio.eshop.gr.fragments.CheckoutOrderDetails;
import gr.cyravio.eshop.gr.fragments.DrawerMenuFragment;
import gr.cyravio.eshop.gr.parsers.WishlistParser;
import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.statics.GAnalytics;
import gr.cyravio.eshop.gr.statics.RemoteFiles;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * CreateFromXML and the login flows build new instances and copy them into DataManager.user
 * instead of replacing that reference, so code already holding DataManager.user keeps seeing the
 * current user.
 */
public class User implements Cloneable, Serializable
{
    /**
     * Fixed serialization version; Java serialization rejects a stored User whose class declares a
     * different value.
     */
    private static final long serialVersionUID = 8660652200549907077L;

    /**
     * After a login, username and email hold the same login name; ReadFromSharedPreferences fills
     * both from the "email" key, as there is no separate "username" key.
     */
    public String username, password, name, phone, mobile, email, address, city, area, postal, country;
    /**
     * Sent to the server as "delivinst" and read back from the reply tag of the same name; it also
     * fills the notes field of the checkout string.
     */
    public String notes;
    /**
     * Maps each offer code to its expiry date as "yyyy-MM-dd" text, the form AddOffers stores;
     * only the keys are sent, joined by GetOffersString. It stays null until ReadOffers or
     * ReadFromSharedPreferences loads it, and CloneFrom copies into it only when it is not null.
     */
    public Map<String, String> offers;
    /**
     * isLoggedIn is set true by the three login flows and false by Clear. SaveToSharedPreferences
     * does not store it, so after a restart it is false until the login started by AutoLogin
     * finishes. isInvoice decides whether the company fields go into the checkout string.
     */
    public boolean isLoggedIn = false, isMale = false, isInvoice = false;
    /**
     * Transient, so Java serialization leaves it out and a deserialized User has no position until
     * getLocation runs again. Volatile, so a thread waiting for it (PointsFragment) sees it set.
     */
    public transient volatile LatLng position;
    /**
     * Wall-clock millis of the last successful fix, compared with System.currentTimeMillis for the
     * 60-second cache in getLocation; Clear resets it to 0, which makes that check fail.
     */
    private long position_last_request;

    /**
     * SaveToSharedPreferences does not write the card fields, so they live only in memory.
     * GetChechoutUserString includes them only when the payment method is CARD, with the month
     * turned into a name by GetMonthName.
     */
    public String card_number, card_cvv2, card_owner_name, card_owner_phone, card_month, card_year;
    /**
     * These three are stored as serialized strings under their own preference keys and fall back
     * to DataManager defaults when missing. UpdateServer dereferences payment_method and
     * delivery_method, and GetChechoutUserString dereferences those two and also credit_type for
     * CARD payments, so they must be set before either method runs.
     */
    public PaymentMethod payment_method;
    public CreditType credit_type;
    public DeliveryMethod delivery_method;
    /**
     * Company fields match the request and reply names timologio, timepag, timdief, timafm, timdoy
     * and timtel in that order. UpdateServer always sends them; the checkout string carries them
     * only when isInvoice is true.
     */
    public String company_name, company_profession, company_address, company_afm, company_doy, company_phone;

    /**
     * message receives the text of the reply's "status" tag, and the login flows read any
     * non-empty value as a refusal and show it. wishlist_ids wraps every product id in '#', so ids
     * 12 and 40 give "#12##40#".
     */
    public String message, wishlist_ids;
    /**
     * Filled from the "order_count" tag; it stays 0 when the tag is missing or not an integer, and
     * the login flows report it to analytics.
     */
    public int order_count;

    /**
     * AutoLogin prefers this session over the password when the token, user id and username are
     * all present. UpdateServer and GetWishListItems send it as provider "facebook".
     */
    public String fb_access_token, fb_user_id, fb_first_name, fb_last_name;
    /**
     * Read back from preferences with the pattern yyyy/MM/dd; a missing or unparsable value leaves
     * it null.
     */
    public Date fb_token_expired = null;

    /**
     * Filled by LoginWithGoogle on success and cleared, together with its preference keys, by
     * ClearGoogleData. UpdateServer and GetWishListItems use it only when their Facebook branch
     * does not apply.
     */
    public String google_access_token, google_user_id;
    public Date google_token_expired = null;

    /**
     * Listeners keyed by name, so adding under an existing key replaces the earlier listener.
     * Transient, so Java serialization does not write it.
     */
    private transient HashMap<String, Events> observers = new HashMap<>();

    /**
     * Object.clone makes a shallow copy, so the copy shares with this one the offers and observers
     * maps, the Date objects and the payment, credit and delivery objects.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    /**
     * Resets every data field to its default but leaves observers alone, so listeners registered
     * before a logout still get NotifyObservers_Logout, which Logout calls after this. Stored
     * preferences are not touched.
     */
    public void Clear()
    {
        username = password = name = phone = mobile = email = address = city = area = postal = country = null;
        notes = null;
        offers = null;
        isLoggedIn = false;
        isMale = false;
        isInvoice = false;
        position = null;
        position_last_request = 0;

        card_number = card_cvv2 = card_owner_name = card_owner_phone = card_month = card_year = null;
        payment_method = null;
        credit_type = null;
        delivery_method = null;
        company_name = company_profession = company_address = company_afm = company_doy = company_phone = null;

        fb_access_token = fb_user_id = fb_first_name = fb_last_name = null;
        fb_token_expired = null;

        google_access_token = google_user_id = null;
        google_token_expired = null;

        message = null;
        wishlist_ids = null;
        order_count = 0;
    }

    /**
     * Copies each data field of clone into this object, with offers following the rule below, and
     * keeps this object's identity so existing references see the new data. Observers are not
     * copied. Returns this, or null when copying throws, for example when clone is null.
     */
    public User CloneFrom(User clone)
    {
        try
        {
            username = clone.username;
            password = clone.password;
            name = clone.name;
            phone = clone.phone;
            mobile = clone.mobile;
            email = clone.email;
            address = clone.address;
            city = clone.city;
            area = clone.area;
            postal = clone.postal;
            country = clone.country;
            notes = clone.notes;

            // offers is refilled in place only when this map exists: a null map here stays null. A
            // clone with null offers, which is what CreateFromXML returns, leaves this map empty.
            if(offers != null)
            {
                offers.clear();
                if(clone.offers != null) offers.putAll(clone.offers);
            }

            // A User parsed by CreateFromXML has isLoggedIn false, so after this copy the login
            // flows set it to true themselves.
            isLoggedIn = clone.isLoggedIn;
            isMale = clone.isMale;
            isInvoice = clone.isInvoice;

            // A parsed User has no position and a zero request time, so copying one drops the
            // cached location and the next getLocation asks the device again.
            position = clone.position;
            position_last_request = clone.position_last_request;

            card_number = clone.card_number;
            card_cvv2 = clone.card_cvv2;
            card_owner_name = clone.card_owner_name;
            card_owner_phone = clone.card_owner_phone;
            card_month = clone.card_month;
            card_year = clone.card_year;
            payment_method = clone.payment_method;
            credit_type = clone.credit_type;
            delivery_method = clone.delivery_method;
            company_name = clone.company_name;
            company_profession = clone.company_profession;
            company_address = clone.company_address;
            company_afm = clone.company_afm;
            company_doy = clone.company_doy;
            company_phone = clone.company_phone;

            fb_access_token = clone.fb_access_token;
            fb_user_id = clone.fb_user_id;
            fb_first_name = clone.fb_first_name;
            fb_last_name = clone.fb_last_name;
            fb_token_expired = clone.fb_token_expired;

            google_access_token = clone.google_access_token;
            google_user_id = clone.google_user_id;
            google_token_expired = clone.google_token_expired;

            message = clone.message;
            wishlist_ids = clone.wishlist_ids;
            order_count = clone.order_count;

            return this;
        }
        catch(Exception e)
        {
            ErrorHandler.PrintError(e);
        }

        return null;
    }

    /**
     * The listener stays registered after it has been notified; only RemoveObserver or
     * ClearObservers takes it out.
     */
    public void AddObserver(String key, Events event)
    {
        observers.put(key, event);
    }

    /**
     * Removing a key that is not registered does nothing.
     */
    public void RemoveObserver(String key)
    {
        observers.remove(key);
    }

    public void ClearObservers()
    {
        observers.clear();
    }

    /**
     * Posts to the UI thread through Threads.RunOnUI and calls LoggedIn with this object on each
     * listener. Because the loop walks a snapshot, listeners may add or remove observers from
     * inside the callback. An exception from one listener ends the loop, so the listeners after it
     * miss this event.
     */
    public void NotifyObservers_Login()
    {
        Threads.RunOnUI(() ->
        {
            //Iterates over a copy of the observers

            try
            {
                // The snapshot is taken when the runnable runs, not when this method is called, so
                // a listener added in between is notified too. The order follows HashMap
                // iteration, not the order of the AddObserver calls.
                Iterator<Map.Entry<String, Events>> iterator = new HashMap<>(observers).entrySet().iterator();

                while(iterator.hasNext())
                {
                    iterator.next().getValue().LoggedIn(User.this);
                    // Removes the entry from the snapshot only; the listener remains in observers
                    // for later events.
                    iterator.remove();
                }
            }
            catch(Exception e)
            {
                ErrorHandler.PrintError(e);
            }
        });
    }

    /**
     * Same pattern as NotifyObservers_Login, calling LoggedOut without arguments. Logout calls it
     * after Clear, so listeners see an already cleared user.
     */
    public void NotifyObservers_Logout()
    {
        Threads.RunOnUI(() ->
        {
            //Iterates over a copy of the observers

            try
            {
                Iterator<Map.Entry<String, Events>> iterator = new HashMap<>(observers).entrySet().iterator();

                while(iterator.hasNext())
                {
                    iterator.next().getValue().LoggedOut();
                    iterator.remove();
                }
            }
            catch(Exception e)
            {
                ErrorHandler.PrintError(e);
            }
        });
    }

    /**
     * Nulls the Facebook fields in memory and in "accountdata"; putString with null removes the
     * key. commit writes synchronously on the calling thread, which in LoginWithFacebook is
     * sometimes the background task.
     */
    public void ClearFacebookData()
    {
        fb_access_token = fb_user_id = fb_first_name = fb_last_name = null;
        fb_token_expired = null;
        ApplicationClass.context.getSharedPreferences("accountdata", Context.MODE_PRIVATE).edit()
                .putString("fb_access_token", fb_access_token)
                .putString("fb_user_id", fb_user_id)
                .putString("fb_first_name", fb_first_name)
                .putString("fb_last_name", fb_last_name)
                .putString("fb_token_expired", null)
                .commit();
    }

    /**
     * Google counterpart of ClearFacebookData, with the same removal by null; the other account
     * keys are kept.
     */
    public void ClearGoogleData()
    {
        google_access_token = google_user_id = null;
        google_token_expired = null;
        ApplicationClass.context.getSharedPreferences("accountdata", Context.MODE_PRIVATE).edit()
                .putString("google_access_token", google_access_token)
                .putString("google_user_id", google_user_id)
                .putString("google_token_expired", null)
                .commit();
    }
    
    /**
     * Loads the stored account into this object, overwriting each field it reads; card fields are
     * not read. Payment method and credit type each sit in their own try, so a corrupt value falls
     * back to the default for that field alone. A failure while reading the delivery method jumps
     * to the outer catch and leaves the company and social fields as they were.
     */
    public void ReadFromSharedPreferences()
    {
        try
        {
            SharedPreferences prefs = ApplicationClass.context.getSharedPreferences("accountdata", Context.MODE_PRIVATE);
            // username has no key of its own and is read from "email", matching
            // SaveToSharedPreferences, which writes only email.
            username = prefs.getString("email", null);
            password = prefs.getString("password", null);
            // SaveToSharedPreferences stores the password through Strings.EncryptString, and this
            // call reverses it.
            if(password != null) password = Strings.DecryptString(password);
            name = prefs.getString("name", null);
            phone = prefs.getString("phone", null);
            mobile = prefs.getString("mobile", null);
            email = prefs.getString("email", null);
            address = prefs.getString("address", null);
            city = prefs.getString("city", null);
            area = prefs.getString("area", null);
            postal = prefs.getString("postal", null);
            country = prefs.getString("country", null);
            notes = prefs.getString("notes", null);
            isMale = prefs.getBoolean("is_male", false);
            // This is an unchecked cast of the stored map. Unlike ReadOffers, this method does not
            // replace a null result with an empty map, so offers can stay null here.
            offers = (Map<String, String>) Serializer.StringToObject(prefs.getString("offers", null));

            try
            {
                String payment_method_data = prefs.getString("payment_method", null);
                if(payment_method_data != null) payment_method = (PaymentMethod) Serializer.StringToObject(payment_method_data);
            }catch(Exception e)
            {ErrorHandler.PrintError(e);}
            // Runs whatever the try did, so a field still null after a missing or unreadable value
            // gets the default. A value already in memory is kept when the key is missing.
            if(payment_method == null) payment_method = DataManager.getDefaultPaymentMethod();

            try
            {
                String credit_type_data = prefs.getString("credit_type", null);
                if(credit_type_data != null) credit_type = (CreditType) Serializer.StringToObject(credit_type_data);
            }catch(Exception e)
            {ErrorHandler.PrintError(e);}
            if(credit_type == null) credit_type = DataManager.getDefaultCreditType();

            isInvoice = prefs.getBoolean("is_invoice", false);

            // No inner try here, unlike the two fields above, so a failure here skips the rest of
            // the outer try.
            String delivery_method_data = prefs.getString("delivery_method", null);
            if(delivery_method_data != null) delivery_method = (DeliveryMethod) Serializer.StringToObject(delivery_method_data);
            if(delivery_method == null) delivery_method = DataManager.getDefaultDeliveryMethod();

            company_name = prefs.getString("company_name", null);
            company_profession = prefs.getString("company_profession", null);
            company_address = prefs.getString("company_address", null);
            company_afm = prefs.getString("company_afm", null);
            company_doy = prefs.getString("company_doy", null);
            company_phone = prefs.getString("company_phone", null);

            fb_access_token = prefs.getString("fb_access_token", null);
            fb_user_id = prefs.getString("fb_user_id", null);
            fb_first_name = prefs.getString("fb_first_name", null);
            fb_last_name = prefs.getString("fb_last_name", null);
            try
            {
                // A missing key passes null to parse, which throws and lands in the catch, so the
                // field ends as null.
                fb_token_expired = new SimpleDateFormat("yyyy/MM/dd").parse(prefs.getString("fb_token_expired", null));
            } catch(Exception e)
            {
                fb_token_expired = null;
            }

            google_access_token = prefs.getString("google_access_token", null);
            google_user_id = prefs.getString("google_user_id", null);
            try
            {
                google_token_expired = new SimpleDateFormat("yyyy/MM/dd").parse(prefs.getString("google_token_expired", null));
            } catch(Exception e)
            {
                google_token_expired = null;
            }
        }
        catch(Exception e)
        {
            ErrorHandler.PrintError(e);
        }

        // Puts the joined codes into the extra parameters only when the string is not empty; an
        // "offer" entry already there is left as it was when the string is empty. GetOffersString
        // also adds CheckoutOrderDetails.custom_offer, so the entry can be set even with no stored
        // offers.
        if(!Strings.isEmptyOrNull(DataManager.user.GetOffersString()))
            Remote.ExtraPostParams.put("offer", GetOffersString()); //User offer codes are always sent with requests
    }

    /**
     * Writes the profile, preferred methods, company data and social sessions in one commit.
     * isLoggedIn, the card fields, order_count, wishlist_ids and position are not stored. The
     * method objects go through Serializer.ObjectToString and come back through
     * Serializer.StringToObject.
     */
    public void SaveToSharedPreferences()
    {
        try
        {
            ApplicationClass.context.getSharedPreferences("accountdata", Context.MODE_PRIVATE).edit()
                .putString("email", email)
                .putString("password", password == null ? null : Strings.EncryptString(password))
                .putString("name", name)
                .putString("phone", phone)
                .putString("mobile", mobile)
                .putString("email", email)
                .putString("address", address)
                .putString("city", city)
                .putString("area", area)
                .putString("postal", postal)
                .putString("country", country)
                .putString("notes", notes)
                .putBoolean("is_male", isMale)
                .putString("offers", Serializer.ObjectToString(offers))
                    .putString("payment_method", Serializer.ObjectToString(payment_method))
                    .putBoolean("is_invoice", isInvoice)
                        .putString("credit_type", Serializer.ObjectToString(credit_type))
                        .putString("delivery_method", Serializer.ObjectToString(delivery_method))
                    .putString("company_name", company_name)
                    .putString("company_profession", company_profession)
                    .putString("company_address", company_address)
                    .putString("company_afm", company_afm)
                    .putString("company_doy", company_doy)
                    .putString("company_phone", company_phone)
                .putString("fb_access_token", fb_access_token)
                .putString("fb_user_id", fb_user_id)
                .putString("fb_first_name", fb_first_name)
                .putString("fb_last_name", fb_last_name)
                .putString("fb_token_expired", fb_token_expired == null ? null : fb_token_expired.toString())
                .putString("google_access_token", google_access_token)
                .putString("google_user_id", google_user_id)
                .putString("google_token_expired", google_token_expired == null ? null : google_token_expired.toString())
                .commit();
        }
        catch(Exception e)
        {
            ErrorHandler.PrintError(e);
        }
    }

    /**
     * Waits for the server reply on the calling thread. The result starts as failed and turns
     * successful only when the reply's "result" tag is "1". Its message is the reply's "message"
     * tag, or the exception text when something throws. Local data is not cleared here.
     */
    public Result Delete()
    {
        // The completion callback is a no-op; callers read success and message from the returned
        // Result.
        Result result = new Result(completed -> {});
        result.SetSuccess(false);

        try
        {
            // An empty username fails before any request, and the localized empty-username text
            // becomes the result message.
            if(Strings.isEmptyOrNull(username)) throw new Exception(Strings.get(R.string.login_dialog_toast_empty_username));

            Map<String, String> params = Remote.GetDefaultNameValuePairs();
            String response;

            params.put("email", username);
            response = RemoteFiles.GetRemoteData("https://www.store.example/android/user_delete.php", params);
            result.SetSuccess(Strings.isEqual(Strings.GetTagData(Strings.NullToEmpty(response), "result"), "1"));
            result.SetMessage(Strings.GetTagData(Strings.NullToEmpty(response), "message"));
        }
        catch(Exception e)
        {
            ErrorHandler.PrintError(e);
            result.SetSuccess(false);
            result.SetMessage(e.getMessage());
        }

        return result;
    }

    /**
     * Ends the shop session of the shared DataManager.user, whatever object it is called on. It
     * tells the server in the background, clears memory and four preference files, refreshes the
     * drawer, shows a toast, resets analytics and notifies listeners.
     */
    @SuppressLint("CommitPrefEdits")
    public void Logout(Activity activity)
    {
        try
        {
            if(!Strings.isEmptyOrNull(username))
            {
                // The parameters are built before Clear runs, so the background request still
                // carries the username that Clear nulls right after. The reply of this request is
                // ignored.
                final Map<String, String> params = Remote.GetDefaultNameValuePairs();
                params.put("username", username);
                Threads.RunOnBackground(() -> Remote.GetRemoteData("https://www.store.example/android/logout.php", params));
            }

            // Clears the shared instance's fields, including offers and social tokens; its
            // observers stay registered.
            DataManager.user.Clear();

            // Besides the account keys, the search, history and orders preference files are wiped;
            // each commit blocks until it has been written.
            activity.getSharedPreferences("accountdata", Context.MODE_PRIVATE).edit().clear().commit();
            activity.getSharedPreferences("search", Context.MODE_PRIVATE).edit().clear().commit();
            activity.getSharedPreferences("history", Context.MODE_PRIVATE).edit().clear().commit();
            activity.getSharedPreferences("orders", Context.MODE_PRIVATE).edit().clear().commit();

            // Only MainActivity has a drawer to refresh here; other activities skip this step.
            if(activity instanceof MainActivity) ((MainActivity) activity).drawer_menu.UpdateDrawer();

            Toast.makeText(activity, R.string.logout_dialog_logout_done, Toast.LENGTH_LONG).show();
            // Analytics dimensions 2 and 3 go back to "Guest"; the login flows fill these same
            // slots with "Returning" or "New" and the order count.
            GAnalytics.SetTrackerDimension(2, "Guest");
            GAnalytics.SetTrackerDimension(3, "Guest");

            // Runs last, after storage is wiped, so a listener reading preferences in LoggedOut
            // finds the account keys gone.
            DataManager.user.NotifyObservers_Logout();
        }
        catch(Exception e)
        {
            ErrorHandler.PrintError(e);
        }
    }

    /**
     * Tries a Facebook login when the Facebook session is complete, else a password login when
     * username and password exist, else does nothing. A stored Google session is loaded but does
     * not start a login here.
     */
    public void AutoLogin(Activity activity)
    {
        try
        {
            // The condition is true as soon as any one of the four is empty. A user with a
            // password and no social tokens, for example, reloads from storage on every call,
            // replacing unsaved in-memory edits.
            if(Strings.isEmptyOrNull(username) || Strings.isEmptyOrNull(password) ||
                Strings.isEmptyOrNull(fb_access_token) || Strings.isEmptyOrNull(google_access_token)) ReadFromSharedPreferences();

            // Facebook is chosen when its token, its user id and a username are all present; the
            // stored username serves as the Facebook email.
            if(!Strings.isEmptyOrNull(fb_access_token) && !Strings.isEmptyOrNull(fb_user_id) && !Strings.isEmptyOrNull(username))
            {
                LoginWithFacebook(fb_access_token, fb_user_id, username);
            }
            else if(!Strings.isEmptyOrNull(username) && !Strings.isEmptyOrNull(password))
            {
                // No callback is passed, so the outcome shows only as the toast and the listener
                // notification.
                LoginProcess(activity, username, password, null);
            }
        }
        catch(Exception e)
        {
            ErrorHandler.PrintError(e);
        }
    }

    /**
     * Shows drawer progress and sends the credentials from a new thread. That thread parses the
     * reply and, on success, copies it into DataManager.user. It then posts to
     * ApplicationClass.handler to show the result, store the credentials, update analytics,
     * refresh the wishlist and notify listeners. callback receives a Message whose arg1 is 1 on
     * success and 0 otherwise.
     */
    public void LoginProcess(final Activity activity, final String username, final String password, final Handler.Callback callback)
    {
        if(DrawerMenuFragment.staticThis != null) DrawerMenuFragment.staticThis.UpdateLoginProgress(true);
        // Shared by the worker and the posted runnable. arg1 starts at 0, so the exception paths,
        // which never set it, report failure.
        final Message message = new Message();
        Threads.PrepareLooper();

        try
        {
            // A plain Thread, not Threads.RunOnBackground as in the other flows, so this login
            // does not wait behind queued background work.
            final Thread thread = new Thread(() ->
            {
                if(DrawerMenuFragment.staticThis != null) DrawerMenuFragment.staticThis.UpdateLoginProgress(true);
                Threads.PrepareLooper();

                try
                {
                    Map<String, String> params = Remote.GetDefaultNameValuePairs();
                    params.put("username", username);
                    params.put("password", password);
                    String result = Remote.GetRemoteData("https://www.store.example/android/login.php", params);
                    String text = null;
                    boolean error = true;

                    // An empty reply or the downloader error marker from Remote counts as a failed
                    // fetch and shows the generic login error.
                    if(!Strings.isEmptyOrNull(result) && !result.equals("#!DOWNLOADER_ERROR!#")) //-- GET USER DETAILS
                    {
                        // CreateFromXML builds and returns a new User; calling it on
                        // DataManager.user does not change that instance.
                        User user = DataManager.user.CreateFromXML(result);

                        if(user == null) //-- FAILED TO FETCH USER DATA
                        {
                            text = activity.getString(R.string.login_dialog_toast_login_error);
                            error = true;
                        }
                        else if(!Strings.isEmptyOrNull(user.message)) //-- USER DATA ERROR
                        {
                            // A non-empty "status" tag carries the server's refusal text, which
                            // becomes the toast.
                            text = user.message;
                            error = true;
                        }
                        else //-- USER DATA OK
                        {
                            // The parsed profile replaces the shared user's fields on this worker
                            // thread. isLoggedIn is false after the copy until the posted runnable
                            // sets it.
                            DataManager.user.CloneFrom(user);
                            // The success text contains the placeholder "###", which is replaced
                            // by the username.
                            text = activity.getString(R.string.login_dialog_toast_login_success).replace("###", username);
                            error = false;
                        }
                    }
                    else //-- FAILED TO FETCH USER DATA
                    {
                        text = activity.getString(R.string.login_dialog_toast_login_error);
                        error = true;
                    }

                    final String final_text = text;
                    final boolean final_error = error;

                    // Showing the result and storing it happen in this runnable posted to
                    // ApplicationClass.handler; it switches off the drawer progress first,
                    // whatever the outcome.
                    ApplicationClass.handler.post(() ->
                    {
                        if(DrawerMenuFragment.staticThis != null) DrawerMenuFragment.staticThis.UpdateLoginProgress(false);

                        try
                        {
                            Toast.makeText(activity, final_text, Toast.LENGTH_SHORT).show();

                            if(!final_error)
                            {
                                // Credentials are set here, after CloneFrom, because CreateFromXML
                                // reads no email, username or password from the reply. Email and
                                // username both get the typed login name, and the password is kept
                                // for AutoLogin and stored encrypted.
                                DataManager.user.email = username;
                                DataManager.user.username = DataManager.user.email;
                                DataManager.user.password = password;
                                DataManager.user.isLoggedIn = true;
                                DataManager.user.SaveToSharedPreferences();
                                // With order_count 3, dimension 2 becomes "Returning" and
                                // dimension 3 becomes "3"; with 0 they become "New" and "0".
                                GAnalytics.SetTrackerDimension(2, order_count > 0 ? "Returning" : "New");
                                GAnalytics.SetTrackerDimension(3, "" + order_count);
                                // Refreshes wishlist_ids in the background with the credentials
                                // just stored; no callback is passed.
                                GetWishListItems(null, null, null);

                                DataManager.user.NotifyObservers_Login();
                            }

                            // 1 on success and 0 on failure; the same Message object is handed to
                            // callback.
                            message.arg1 = final_error ? 0 : 1;
                            if(callback != null) callback.handleMessage(message);
                        }
                        catch(Exception e)
                        {
                            ErrorHandler.PrintError(e);
                        }
                    });
                }
                catch(Exception e)
                {
                    // A failure before the post calls callback directly on this worker thread, not
                    // through the handler, with arg1 still 0.
                    ErrorHandler.PrintError(e);
                    if(callback != null) callback.handleMessage(message);
                    if(DrawerMenuFragment.staticThis != null) DrawerMenuFragment.staticThis.UpdateLoginProgress(false);
                }
            });
            thread.start();
        }
        catch(Exception e)
        {
            // Reached only if creating or starting the thread throws; the callback then runs on
            // the caller's thread.
            ErrorHandler.PrintError(e);
            if(callback != null) callback.handleMessage(message);
            if(DrawerMenuFragment.staticThis != null) DrawerMenuFragment.staticThis.UpdateLoginProgress(false);
        }
    }

    /**
     * Parses a login reply into a new User with android.sax. Only direct children of the root
     * element are read, unknown tags are ignored, and fields whose tags are absent keep their
     * defaults. For example "<data><name>A</name><status>Bad login</status></data>" yields name
     * "A" and message "Bad login", which callers treat as a refused login. Returns null when the
     * XML cannot be parsed.
     */
    public User CreateFromXML(String xml)
    {
        final User user = new User();

        // The root element must be named "data"; another root name makes the parser throw, and the
        // method returns null.
        final RootElement ROOT = new RootElement("data");
        final Element STATUS = ROOT.getChild("status");
        final Element PAYMENT_METHOD = ROOT.getChild("pliromi");
        final Element DELIVERY_METHOD = ROOT.getChild("apostoli");
        final Element COMPANY_NAME = ROOT.getChild("timologio");
        final Element COMPANY_PROFESSION = ROOT.getChild("timepag");
        final Element COMPANY_ADDRESS = ROOT.getChild("timdief");
        final Element COMPANY_AFM = ROOT.getChild("timafm");
        final Element COMPANY_DOY = ROOT.getChild("timdoy");
        final Element COMPANY_PHONE = ROOT.getChild("timtel");

        final Element NAME = ROOT.getChild("name");
        final Element ADDRESS = ROOT.getChild("street");
        final Element CITY = ROOT.getChild("city");
        final Element POSTAL = ROOT.getChild("zip");
        final Element PHONE = ROOT.getChild("phone");
        final Element MOBILE = ROOT.getChild("mobile");
        final Element NOTES = ROOT.getChild("delivinst");
        final Element ORDER_COUNT = ROOT.getChild("order_count");

        // The text of "status" goes to message. An empty tag gives an empty string, which the
        // callers treat as success.
        STATUS.setEndTextElementListener(new EndTextElementListener()
        {
            public void end(String body)
            {
                user.message = body;
            }
        });

        PAYMENT_METHOD.setEndTextElementListener(new EndTextElementListener()
        {
            public void end(String body)
            {
                try
                {
                    // A non-numeric value falls back to the default payment method; when the tag
                    // is missing, the field stays null.
                    user.payment_method = DataManager.getPaymentMethodByValue(Integer.parseInt(body));
                }catch(Exception e)
                {
                    user.payment_method = DataManager.getDefaultPaymentMethod();
                }
            }
        });

        DELIVERY_METHOD.setEndTextElementListener(new EndTextElementListener()
        {
            public void end(String body)
            {
                try
                {
                    // Same rule as for pliromi: a non-numeric value gives the default delivery
                    // method, and a missing tag leaves null.
                    user.delivery_method = DataManager.getDeliveryMethodByValue(Integer.parseInt(body));
                }catch(Exception e)
                {
                    user.delivery_method = DataManager.getDefaultDeliveryMethod();
                }
            }
        });

        COMPANY_NAME.setEndTextElementListener(new EndTextElementListener()
        {
            public void end(String body)
            {
                user.company_name = body;
            }
        });
        COMPANY_PROFESSION.setEndTextElementListener(new EndTextElementListener()
        {
            public void end(String body)
            {
                user.company_profession = body;
            }
        });
        COMPANY_ADDRESS.setEndTextElementListener(new EndTextElementListener()
        {
            public void end(String body)
            {
                user.company_address = body;
            }
        });
        COMPANY_AFM.setEndTextElementListener(new EndTextElementListener()
        {
            public void end(String body)
            {
                user.company_afm = body;
            }
        });
        COMPANY_DOY.setEndTextElementListener(new EndTextElementListener()
        {
            public void end(String body)
            {
                user.company_doy = body;
            }
        });
        COMPANY_PHONE.setEndTextElementListener(new EndTextElementListener()
        {
            public void end(String body)
            {
                user.company_phone = body;
            }
        });

        NAME.setEndTextElementListener(new EndTextElementListener()
        {
            public void end(String body)
            {
                user.name = body;
            }
        });
        ADDRESS.setEndTextElementListener(new EndTextElementListener()
        {
            public void end(String body)
            {
                user.address = body;
            }
        });
        CITY.setEndTextElementListener(new EndTextElementListener()
        {
            public void end(String body)
            {
                user.city = body;
            }
        });
        POSTAL.setEndTextElementListener(new EndTextElementListener()
        {
            public void end(String body)
            {
                user.postal = body;
            }
        });
        PHONE.setEndTextElementListener(new EndTextElementListener()
        {
            public void end(String body)
            {
                user.phone = body;
            }
        });
        MOBILE.setEndTextElementListener(new EndTextElementListener()
        {
            public void end(String body)
            {
                user.mobile = body;
            }
        });
        NOTES.setEndTextElementListener(new EndTextElementListener()
        {
            public void end(String body)
            {
                user.notes = body;
            }
        });
        ORDER_COUNT.setEndTextElementListener(new EndTextElementListener()
        {
            public void end(String body)
            {
                try
                {
                    // A non-integer or empty body throws inside the try and leaves order_count at
                    // 0.
                    user.order_count = Integer.valueOf(body);
                }catch(Exception e) {}
            }
        });

        try
        {
            // The listeners run during this call, so the user is complete once parse returns.
            Xml.parse(xml, ROOT.getContentHandler());
            return user;
        }
        catch(SAXException e1)
        {
            // A malformed reply is passed with its raw text to ErrorHandler.PostError and written
            // to the log before null is returned.
            ErrorHandler.PostError(e1, xml);
            Log.e("USER XML: " + Strings.NullToEmpty(xml));
        }
        catch(Exception e)
        {
            ErrorHandler.PrintError(e);
        }

        return null;
    }

    /**
     * Delivers the device position as a LatLng in message.obj. A fix younger than 60 seconds is
     * returned at once. Otherwise GPS.GetDevicePosition is asked, and when it reports no location
     * a new getLocation call is scheduled three seconds later. The callback is called only when a
     * position exists and never receives a failure.
     */
    public void getLocation(final Context context, final Handler.Callback callback)
    {
        try
        {
            // Looper.prepare throws when the thread already has a looper; the empty catch ignores
            // that, so the method runs on threads with and without one.
            Looper.prepare();
        }
        catch(Exception e) {}

        // Retry runnable: it unschedules itself and starts a full new getLocation, which makes a
        // new position request.
        final Runnable timeout = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    ApplicationClass.handler.removeCallbacks(this);
                    getLocation(context, callback);
                }
                catch(Exception e)
                {
                    ErrorHandler.PrintError(e);
                }
            }
        };
        ApplicationClass.handler.removeCallbacks(timeout);

        // With the last fix at 1,000,000 ms, a call at 1,059,999 ms (59,999 ms later) returns the
        // stored position. A call at 1,060,000 ms, exactly 60,000 ms later, asks the device again.
        if(position != null && System.currentTimeMillis() - position_last_request < 60000)
        {
            Message message = new Message();
            message.obj = position;

            if(callback != null && position != null) callback.handleMessage(message);
            return;
        }

        // The listener below may receive a null Message or one without a Location; both cases
        // schedule a retry.
        GPS.GetDevicePosition(context,
            (Message message) ->
            {
                try
                {
                    Looper.prepare();
                }
                catch(Exception e) {}

                try
                {
                    // Cancels this call's pending retry, so a fix that arrives after a miss stops
                    // the retry that the miss scheduled.
                    ApplicationClass.handler.removeCallbacks(timeout);
                    if(message != null && message.obj != null)
                    {
                        // Time and position are stored before the callback runs, so a getLocation
                        // call made from inside the callback is served from the cache.
                        position_last_request = System.currentTimeMillis();
                        position = new LatLng(((Location) message.obj).getLatitude(), ((Location) message.obj).getLongitude());
                        if(callback != null)
                        {
                            // The incoming Message is reused, with its Location replaced by the
                            // LatLng.
                            message.obj = position;
                            callback.handleMessage(message);
                        }
                    }
                    else
                    {
                        // No location yet: a retry runs in 3000 ms on ApplicationClass.handler.
                        ApplicationClass.handler.postDelayed(timeout, 3000);
                    }
                }
                catch(Exception e)
                {
                    ErrorHandler.PrintError(e);
                }

                // Returning true tells the caller of the Handler.Callback that the message was
                // handled.
                return true;
            }
        , 500, 0.1f, true);
    }

    /**
     * Reloads only offers from "accountdata" and then refreshes the "offer" request parameter.
     */
    public void ReadOffers()
    {
        try
        {
            SharedPreferences prefs = ApplicationClass.context.getSharedPreferences("accountdata", Context.MODE_PRIVATE);
            offers = (Map<String, String>) Serializer.StringToObject(prefs.getString("offers", null));
        }
        catch(Exception e)
        {
            ErrorHandler.PrintError(e);
        }

        // Guarantees a non-null map even when the stored value is missing or unreadable; AddOffers
        // puts into it right after calling here.
        if(offers == null) offers = new HashMap<>();
        if(!Strings.isEmptyOrNull(DataManager.user.GetOffersString()))
            Remote.ExtraPostParams.put("offer", GetOffersString()); //User offer codes are always sent with requests
    }

    /**
     * Updates the "offer" parameter first, then commits the serialized map under "offers".
     */
    public void SaveOffers()
    {
        try
        {
            if(!Strings.isEmptyOrNull(DataManager.user.GetOffersString()))
                Remote.ExtraPostParams.put("offer", GetOffersString()); //User offer codes are always sent with requests

            ApplicationClass.context.getSharedPreferences("accountdata", Context.MODE_PRIVATE).edit()
                .putString("offers", Serializer.ObjectToString(offers))
                .commit();
        }
        catch(Exception e)
        {
            ErrorHandler.PrintError(e);
        }
    }

    /**
     * Joins the offer codes, not their dates, with commas, then appends
     * CheckoutOrderDetails.custom_offer when it is set. Codes X and Y plus custom "Z" give
     * "X,Y,Z", with X and Y in the map's iteration order; no codes and no custom code give "".
     */
    public String GetOffersString()
    {
        StringBuilder offers_string = new StringBuilder();

        if(offers != null && offers.size() > 0)
        {
            try
            {
                for(Map.Entry<String, String> entry : offers.entrySet())
                {
                    // The comma goes before every part except the first, so there is no leading or
                    // trailing comma.
                    offers_string.append(offers_string.length() > 0 ? "," : "");
                    offers_string.append(entry.getKey());
                }
            }
            catch(Exception e)
            {
                ErrorHandler.PrintError(e);
            }
        }

        // custom_offer is a static field of CheckoutOrderDetails, so it is included whether or not
        // offers has entries.
        if(!Strings.isEmptyOrNull(CheckoutOrderDetails.custom_offer))
        {
            offers_string.append(offers_string.length() > 0 ? "," : "");
            offers_string.append(CheckoutOrderDetails.custom_offer);
        }

        return offers_string.toString();
    }

    /**
     * Keeps an offer only while its date, taken at 23:59:59 that day, lies between now and 31 days
     * ahead; empty or unparsable dates are dropped. The map is saved at the end whatever happened.
     * A null map makes the loop fail into the outer catch, and SaveOffers still runs.
     */
    public void ValidateOffers()
    {
        //Removes offers that are expired or too far ahead

        try
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Calendar calendar;
            Date today_time, max_ahead_time;

            // Non-lenient parsing rejects impossible values, such as month 13, instead of rolling
            // them into the next year.
            sdf.setLenient(false);
            calendar = Calendar.getInstance();
            today_time = calendar.getTime();
            // The 31-day limit is one day wider than the 30-day default that AddOffers gives codes
            // without a date, so those default entries pass here.
            calendar.add(Calendar.DAY_OF_MONTH, 31);
            max_ahead_time = calendar.getTime();

            Iterator<Map.Entry<String, String>> iterator = offers.entrySet().iterator();
            while(iterator.hasNext())
            {
                Map.Entry<String, String> offer = iterator.next();

                if(Strings.isEmptyOrNull(offer.getValue()))
                {
                    iterator.remove();
                    continue;
                }

                try
                {
                    // Stored dates carry only the day, so " 23:59:59" is appended; an offer dated
                    // today is kept until the end of today.
                    Date date = sdf.parse(offer.getValue() + " 23:59:59");

                    // Below 0 means already past and above 0 means beyond the limit. Both remove
                    // the entry through the iterator, which avoids a
                    // ConcurrentModificationException.
                    if(date.compareTo(today_time) < 0 || date.compareTo(max_ahead_time) > 0)
                        iterator.remove();
                }
                catch(Exception e)
                {
                    ErrorHandler.PrintError(e);
                    iterator.remove();
                }
            }
        }
        catch(Exception e)
        {
            ErrorHandler.PrintError(e);
        }

        // Persists the pruned map and refreshes the "offer" parameter.
        SaveOffers();
    }

    /**
     * Adds codes from two parallel arrays, where offer_dates[i] belongs to offer_keys[i]. A
     * missing or bad entry is skipped alone because each pass has its own try. Dates of 8
     * characters are read day first with a two-digit year and dates of 10 characters year first.
     * Empty dates default to 30 days ahead, other lengths are skipped, and ValidateOffers prunes
     * the result.
     */
    public void AddOffers(String[] offer_keys, String[] offer_dates)
    {
        // Loads the stored map first, so new codes are added to the saved ones instead of
        // replacing them, and offers is not null.
        ReadOffers();

        Date today_time, expire_time;
        Calendar calendar;
        DateFormat sdf;
        String today_date, expire_date;

        calendar = Calendar.getInstance();
        today_time = calendar.getTime();
        sdf = new SimpleDateFormat("yyyy-MM-dd");
        today_date = sdf.format(calendar.getTime());
        calendar.add(Calendar.DAY_OF_MONTH, 30);
        expire_time = calendar.getTime();
        sdf = new SimpleDateFormat("yyyy-MM-dd");
        expire_date = sdf.format(calendar.getTime());

        // A key already present is overwritten with the newer date.
        for(int i = 0; i < offer_keys.length; i++)
        {
            try
            {
                String offer_key = offer_keys[i];
                String offer_date = offer_dates[i];

                if(Strings.isEmptyOrNull(offer_key)) continue;
                Date date;

                if(Strings.isEmptyOrNull(offer_date)) //Default expiration (+30 days from now)
                {
                    date = expire_time;
                }
                else if(offer_date.length() == 8)
                {
                    // '/', backslash and '.' become '-', and the text is parsed as dd-MM-yy with
                    // the end-of-day time, so both "dd.MM.yy" and "dd/MM/yy" are accepted.
                    sdf = new SimpleDateFormat("dd-MM-yy HH:mm:ss");
                    sdf.setLenient(false);
                    date = sdf.parse(offer_date.replace("/", "-").replace("\\", "-").replace(".", "-") + " 23:59:59");
                }
                else if(offer_date.length() == 10)
                {
                    // The same separator rewrite gives yyyy-MM-dd, so year-first dates using '/',
                    // '.' or '-' are accepted. A 10-character day-first date puts a four-digit
                    // year in the day field, fails the strict parse and is skipped by the catch.
                    sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    sdf.setLenient(false);
                    date = sdf.parse(offer_date.replace("/", "-").replace("\\", "-").replace(".", "-") + " 23:59:59");
                }
                else
                {
                    continue;
                }

                // Dates already past are not stored; ValidateOffers later saves those that are
                // within range.
                if(date.compareTo(today_time) > 0)
                {
                    // Saved as yyyy-MM-dd, the format ValidateOffers parses.
                    sdf = new SimpleDateFormat("yyyy-MM-dd");
                    offers.put(offer_key, sdf.format(date));
                }
            }
            catch(Exception e)
            {
                ErrorHandler.PrintError(e);
            }
        }

        // Drops entries beyond 31 days and saves the whole map, which also updates the "offer"
        // parameter.
        ValidateOffers();
    }

    /**
     * Turns a card month such as "7" into the string resource month_07. A non-numeric or
     * out-of-range month uses 1, and a missing resource falls back to month_01.
     */
    private String GetMonthName(String month)
    {
        int month_id;
        String month_name;

        try
        {
            month_id = Integer.parseInt(month);
        }
        catch(Exception e)
        {
            month_id = 1;
        }

        if(month_id < 1 || month_id > 12) month_id = 1;
        try
        {
            Resources resources = ApplicationClass.context.getResources();
            // getIdentifier returns 0 for a missing name, and getString(0) throws, which the catch
            // below handles.
            month_name = ApplicationClass.context.getString(resources.getIdentifier("month_" + String.format("%02d", month_id), "string", ApplicationClass.context.getPackageName()));
        }
        catch(Exception e)
        {
            month_name = ApplicationClass.context.getString(R.string.month_01);
        }

        return month_name;
    }

    /**
     * Fields are separated by ';' and groups by '|', in the order contact, address, delivery
     * value, payment value, card data, invoice data. Address fields become "-" unless the delivery
     * method is a delivery, card fields are empty unless payment is CARD, and company fields are
     * empty unless isInvoice. Without delivery, card or invoice the result is
     * "N;;P;M;E;|-;;-;-;-;C;T;|d|p|;;;;;;|;;;;;". N, P, M, E are name, phone, mobile and email as
     * ReplaceInvalidSymbols returns them, C is the country text, T the notes, and d and p the
     * method values.
     */
    public String GetChechoutUserString()
    {
        //Builds the user details string for the checkout request

        StringBuilder details = new StringBuilder()
            .append(Strings.ReplaceInvalidSymbols(name))
            .append(";;")
            .append(Strings.ReplaceInvalidSymbols(phone))
            .append(";")
            .append(Strings.ReplaceInvalidSymbols(mobile))
            .append(";")
            .append(Strings.ReplaceInvalidSymbols(email))
            .append(";|")

            .append(delivery_method.isDelivery ? Strings.ReplaceInvalidSymbols(address) : "-")
            .append(";;")
            .append(delivery_method.isDelivery ? Strings.ReplaceInvalidSymbols(city) : "-")
            .append(";-;")
            .append(delivery_method.isDelivery ? Strings.ReplaceInvalidSymbols(postal) : "-")
            .append(";")

            .append(ApplicationClass.context.getString(R.string.checkout_country))
            .append(";")
            .append(Strings.ReplaceInvalidSymbols(notes))

            .append(";|")
            .append(delivery_method.value)
            .append("|")
            .append(payment_method.value)
            .append("|")

            .append(payment_method.method.equals(PaymentMethod.METHOD.CARD) ? credit_type.value : "")
            .append(";")
            .append(payment_method.method.equals(PaymentMethod.METHOD.CARD) ? Strings.ReplaceInvalidSymbols(card_number) : "")
            .append(";")
            .append(payment_method.method.equals(PaymentMethod.METHOD.CARD) ? Strings.ReplaceInvalidSymbols(card_cvv2) : "")
            .append(";")
            .append(payment_method.method.equals(PaymentMethod.METHOD.CARD) ? Strings.ReplaceInvalidSymbols(GetMonthName(card_month)) + " " + Strings.ReplaceInvalidSymbols(card_year) : "")
            .append(";")
            .append(payment_method.method.equals(PaymentMethod.METHOD.CARD) ? Strings.ReplaceInvalidSymbols(card_owner_name) : "")
            .append(";")
            .append(payment_method.method.equals(PaymentMethod.METHOD.CARD) ? Strings.ReplaceInvalidSymbols(card_owner_phone) : "")

            .append(";|")
            .append(isInvoice ? Strings.ReplaceInvalidSymbols(company_name) : "")
            .append(";")
            .append(isInvoice ? Strings.ReplaceInvalidSymbols(company_profession) : "")
            .append(";")
            .append(isInvoice ? Strings.ReplaceInvalidSymbols(company_address) : "")
            .append(";")
            .append(isInvoice ? Strings.ReplaceInvalidSymbols(company_afm) : "")
            .append(";")
            .append(isInvoice ? Strings.ReplaceInvalidSymbols(company_doy) : "")
            .append(";")
            .append(isInvoice ? Strings.ReplaceInvalidSymbols(company_phone) : "")
            ;

        // Requires delivery_method and payment_method to be set, and credit_type too for CARD
        // payments; a null there throws out of this method, since nothing here catches it.
        return details.toString();
    }

    /**
     * Sends the profile to the register page when isRegister is true, otherwise to the change
     * page, and waits for the reply on the calling thread. The reply's message goes into result's
     * string value and a toast, and result succeeds only when the reply's "result" tag is "1".
     * result.events, if set, is called on the UI thread after the toast step.
     */
    public void UpdateServer(final boolean isRegister, final String new_password, final Result result)
    {
        // Falls back to the application context when no activity is current; it supplies the error
        // text and the toast.
        final Context current_activity = Application.current_activity != null ? Application.current_activity : ApplicationClass.context;
        String page;

        try
        {
            Map<String, String> params = Remote.GetDefaultNameValuePairs();
            String response;

            params.put("name", Strings.NullToEmpty(name));
            params.put("email", Strings.NullToEmpty(email));
            params.put("phone", Strings.NullToEmpty(phone));
            params.put("mobile", Strings.NullToEmpty(mobile));
            params.put("street", Strings.NullToEmpty(address));
            params.put("city", Strings.NullToEmpty(city));
            params.put("nomos", Strings.NullToEmpty(area));
            params.put("zip", Strings.NullToEmpty(postal));

            // A null payment_method or delivery_method throws here; the catch below logs it, and
            // result keeps its earlier values.
            params.put("pliromi", payment_method.value + "");
            params.put("apostoli", delivery_method.value + "");
            params.put("delivinst", Strings.NullToEmpty(notes));

            params.put("timologio", Strings.NullToEmpty(company_name));
            params.put("timepag", Strings.NullToEmpty(company_profession));
            params.put("timdief", Strings.NullToEmpty(company_address));
            params.put("timafm", Strings.NullToEmpty(company_afm));
            params.put("timdoy", Strings.NullToEmpty(company_doy));
            params.put("timtel", Strings.NullToEmpty(company_phone));

            // A registration always sends the password. An update sends the Facebook token and id
            // when both exist, else the Google ones when both exist, else the password.
            if(!isRegister && !Strings.isEmptyOrNull(fb_access_token) && !Strings.isEmptyOrNull(fb_user_id))
            {
                params.put("provider", "facebook");
                params.put("token", fb_access_token);
                params.put("providerid", fb_user_id);
            }
            else if(!isRegister && !Strings.isEmptyOrNull(google_access_token) && !Strings.isEmptyOrNull(google_user_id))
            {
                params.put("provider", "google");
                params.put("token", google_access_token);
                params.put("providerid", google_user_id);
            }
            else
            {
                params.put("password", Strings.NullToEmpty(password));
            }
            // A new password is sent as "newpassword" alongside the current credentials.
            if(!Strings.isEmptyOrNull(new_password)) params.put("newpassword", Strings.NullToEmpty(new_password));

            page = isRegister ? "https://www.store.example/android/user_register.php" : "https://www.store.example/android/user_change.php";
            response = Remote.GetRemoteData(page, params);

            // No reply, or either downloader marker, gives the localized update error text and
            // leaves success untouched.
            if(Strings.isEmptyOrNull(response) || Strings.NullToEmpty(response).equals("#!DOWNLOADER_ERROR!#") || Strings.NullToEmpty(response).equals("#!DOWNLOADER_STOPPED!#"))
            {
                result.SetStringValue(current_activity.getString(R.string.user_details_server_update_error));
            }
            else
            {
                // Message and success come from the "message" and "result" tags.
                result.SetStringValue(Strings.GetTagData(response, "message"));
                result.SetSuccess(Strings.NullToEmpty(Strings.GetTagData(response, "result")).equals("1"));
            }
        }
        catch(Exception e)
        {
            ErrorHandler.PrintError(e);
        }

        // The toast runs on the current activity's UI thread when there is one; otherwise it is
        // made directly on the calling thread.
        if(!Strings.isEmptyOrNull(result.GetStringValue()))
        {
            if(Application.current_activity != null)
            {
                try
                {
                    Application.current_activity.runOnUiThread(() ->
                    {
                        try
                        {
                            Toast.makeText(current_activity, result.GetStringValue(), Toast.LENGTH_LONG).show();
                        }
                        catch(Exception e)
                        {
                            ErrorHandler.PrintError(e);
                        }
                    });
                }
                catch(Exception e) {}
            }
            else Toast.makeText(current_activity, result.GetStringValue(), Toast.LENGTH_LONG).show();
        }

        // Runs whenever events is set, after success and failure alike, so the listener has to
        // check result to learn the outcome.
        if(result.events != null) Threads.RunOnUI(() -> result.events.OnComplete(result));
    }

    /**
     * insert true sends "ins", false sends "del", and null, or a null item_id, only refreshes. The
     * request runs in the background.
     */
    public void GetWishListItems(final Boolean insert, final String item_id, final Handler.Callback callback)
    {
        //Optionally inserts or deletes an item, then refreshes the wishlist ids

        try
        {
            // Ignores the exception Looper.prepare throws when this thread already has a looper.
            Looper.prepare();
        }
        catch(Exception e) {}

        // The app's background tasks run one at a time, so a refresh that login started can't
        // overwrite the reply of a later insert or delete.
        Threads.RunOnBackground(() ->
        {
            try
            {
                Looper.prepare();
            }
            catch(Exception e) {}

            try
            {
                Map<String, String> params = Remote.GetDefaultNameValuePairs();

                // When insert or item_id is null, the request is a plain refresh; otherwise "ins"
                // or "del" carries the item id.
                if(insert != null && item_id != null) params.put(insert ? "ins" : "del", item_id);
                // The email and tokens come from the shared DataManager.user.
                params.put("email", Strings.NullToEmpty(DataManager.user.username));
                if(!Strings.isEmptyOrNull(password)) params.put("password", DataManager.user.password);
                // The Facebook token takes precedence over the Google one when both exist, and a
                // password, if present, is sent together with a provider token.
                if(!Strings.isEmptyOrNull(DataManager.user.fb_access_token))
                {
                    params.put("provider", "facebook");
                    params.put("providerid", Strings.NullToEmpty(DataManager.user.fb_user_id));
                    params.put("token", Strings.NullToEmpty(DataManager.user.fb_access_token));
                }
                else if(!Strings.isEmptyOrNull(DataManager.user.google_access_token))
                {
                    params.put("provider", "google");
                    params.put("providerid", Strings.NullToEmpty(DataManager.user.google_user_id));
                    params.put("token", Strings.NullToEmpty(DataManager.user.google_access_token));
                }

                // The request waits for the reply on this background task.
                String response = Remote.GetRemoteData("https://www.store.example/android/wishlist.php", params);

                if(!Strings.isEmptyOrNull(response) && !Strings.NullToEmpty(response).equals("#!DOWNLOADER_ERROR!#"))
                {
                    WishlistParser parser = new WishlistParser();
                    String[] data = parser.parseXML(response);
                    // wishlist_ids is rebuilt only when the first parsed value is not "1" and the
                    // parser produced an item list; otherwise the previous ids stay. An empty item
                    // list sets it to "".
                    if(!Strings.NullToEmpty(data[0]).equals("1") && parser.grid_items != null)
                    {
                        StringBuilder wishlist = new StringBuilder();

                        // Each product adds "#id#", so products 5 and 7 give "#5##7#".
                        for(Product product : parser.grid_items)
                        {
                            wishlist.append("#");
                            wishlist.append(product.id);
                            wishlist.append("#");
                        }

                        DataManager.user.wishlist_ids = wishlist.toString();
                    }
                }
            }
            catch(Exception e)
            {
                ErrorHandler.PrintError(e);
            }

            // The callback runs on the UI thread only when an activity is current; with none it is
            // not called at all, which also skips the on_login_success step of the social logins.
            if(callback != null && Application.current_activity != null) Application.current_activity.runOnUiThread(() ->
            {
                Message message = new Message();
                callback.handleMessage(message);
            });
        });
    }

    /**
     * Checks the email with the server and auto-registers when the reply lacks the
     * existing-account markers. Otherwise it logs in with the token and, on success, copies the
     * profile into DataManager.user and stores it. The outcome is encoded in a Message and handled
     * on the UI thread, and most failure paths clear the stored Google data.
     */
    public void LoginWithGoogle(final String google_user_id, final String google_user_email, final String google_user_access)
    {
        // An empty access token returns before any UI or request. Otherwise both the drawer
        // progress and a loading dialog are shown, and the runnables at the end remove them.
        if(Strings.NullToEmpty(google_user_access).equals("")) return;
        if(DrawerMenuFragment.staticThis != null) Threads.RunOnUI(() ->
        {
            try
            {
                DrawerMenuFragment.staticThis.UpdateLoginProgress(true);
            }
            catch(Exception e) {}
        });
        LoadingDialog.Show(Strings.getString(R.string.loading_google_login));
        final Message message = new Message();

        Threads.RunOnBackground(() ->
        {
            Threads.PrepareLooper();

            String google_error_msg = null;
            boolean google_error = true, google_new_account = false;

            try
            {
                Map<String, String> params = Remote.GetDefaultNameValuePairs();
                String result;

                // The email is sent only when known. The reply is then checked for
                // "<error>0</error>" together with "<account>1</account>".
                if(!Strings.NullToEmpty(google_user_email).equals("")) params.put("email", google_user_email);
                params.put("provider", "google");

                result = Remote.GetRemoteData("https://www.store.example/android/user_email.php", params);
                if(Strings.NullToEmpty(result).contains("<error>0</error>") && Strings.NullToEmpty(result).contains("<account>1</account>"))
                    google_new_account = true;
                // Only an exception counts as an error here. An empty or unexpected reply lacks
                // the two markers and leads to the registration branch.
                google_error = false;
            }
            catch(Exception e)
            {
                Log.e("GOOGLE", "LoginWithGoogle: PAGE_USER_EMAIL_VALIDATION Error on user email validation");
                ErrorHandler.PrintError(e);
            }

            if(google_error)
            {
                message.arg1 = 0;
                message.arg2 = 0;
                message.obj = ApplicationClass.context.getString(R.string.google_login_error);
                Log.e("GOOGLE", "LoginWithGoogle: PAGE_USER_EMAIL_VALIDATION error: " + message.obj);
                DataManager.user.ClearGoogleData();
            }
            else if(!google_new_account)
            {
                // Registration case: arg1 1 and arg2 0 with the registration-required text, which
                // the UI runnable shows.
                message.arg1 = 1;
                message.arg2 = 0;
                message.obj = ApplicationClass.context.getString(R.string.login_google_registration_required);
                Log.e("GOOGLE", "LoginWithGoogle: PAGE_USER_EMAIL_VALIDATION error: " + message.obj);
                // Registers with this object's current profile fields and password, in the same
                // background task. Its outcome is not examined, since Result.EMPTY_RESULT is
                // passed.
                UpdateServer(true, null, Result.EMPTY_RESULT); //-- AUTO REGISTER
            }
            else
            {
                try
                {
                    Map<String, String> params = Remote.GetDefaultNameValuePairs();
                    String result;

                    params.put("provider", "google");
                    params.put("username", google_user_email);
                    params.put("token", google_user_access);
                    params.put("providerid", google_user_id);

                    result = Remote.GetRemoteData("https://www.store.example/android/login.php", params);
                    // On a downloader error marker nothing is set, so arg1 stays 0 and obj stays
                    // null, and the UI runnable takes its last branch with the generic Google
                    // error.
                    if(!Strings.NullToEmpty(result).equals("#!DOWNLOADER_ERROR!#"))
                    {
                        // Unlike LoginProcess, a fresh User does the parsing.
                        User user = new User().CreateFromXML(result);

                        if(user != null)
                        {
                            // An empty status means the server accepted the login.
                            if(Strings.NullToEmpty(user.message).equals("")) //--  IS SUCCESS
                            {
                                // The reply's profile replaces the shared user's fields. The
                                // Google id, token and email are set afterwards because the reply
                                // does not carry them, and then everything is stored.
                                DataManager.user.CloneFrom(user);
                                DataManager.user.isLoggedIn = true;
                                DataManager.user.google_access_token = google_user_access;
                                DataManager.user.google_user_id = google_user_id;
                                DataManager.user.email = google_user_email;
                                DataManager.user.username = google_user_email;
                                DataManager.user.SaveToSharedPreferences();
                                GAnalytics.SetTrackerDimension(2, DataManager.user.order_count > 0 ? "Returning" : "New");
                                GAnalytics.SetTrackerDimension(3, "" + DataManager.user.order_count);
                                // First wishlist refresh, without a callback; the UI runnable
                                // queues a second one whose callback runs on_login_success.
                                DataManager.user.GetWishListItems(null, null, null);
                                message.arg1 = 1;
                                message.arg2 = 1;
                            }
                            else
                            {
                                google_error_msg = user.message;
                                message.obj = google_error_msg;
                                Log.e("GOOGLE", "LoginWithGoogle: PAGE_USER_LOGIN error: " + message.obj);
                                DataManager.user.ClearGoogleData();
                            }
                        }
                        else
                        {
                            // A reply that cannot be parsed is reported with the invalid-token
                            // text.
                            message.obj = Strings.get(R.string.google_login_error_invalid_token);
                            Log.e("GOOGLE", "LoginWithGoogle: PAGE_USER_LOGIN error: Server empty response. Possible invalid token");
                            DataManager.user.ClearGoogleData();
                        }
                    }
                }
                catch(Exception e)
                {
                    Log.e("GOOGLE", "LoginWithGoogle: PAGE_USER_LOGIN error");
                    ErrorHandler.PrintError(e);
                    DataManager.user.ClearGoogleData();
                }
            }

            // A complete login queues the wishlist refresh that triggers on_login_success and
            // notifies listeners. Registration-required shows a message box. A server or parse
            // message shows a toast and a message box, and anything else shows the generic error
            // toast.
            Threads.RunOnUI(() ->
            {
                try
                {
                    //-- arg1: 0 = ERROR, 1 = SUCCESS; arg2: 0 = NOT LOGGED IN, 1 = LOGGED IN

                    LoadingDialog.Dismiss();

                    // arg1 1 together with arg2 1 is set only after a complete login, so
                    // on_login_success is scheduled only then, and only after the wishlist has
                    // been refreshed.
                    if(message.arg1 == 1 && message.arg2 == 1)
                    {
                        DataManager.user.GetWishListItems(null, null, (Message msg) ->
                        {
                            if(on_login_success != null) Threads.RunOnUI(on_login_success);
                            return true;
                        });
                    }

                    // This branch tests the stored Google fields rather than arg2, so a
                    // registration-required result also lands here when the shared user already
                    // holds Google data.
                    if(message.arg1 == 1 && !Strings.isEmptyOrNull(DataManager.user.google_access_token) && !Strings.isEmptyOrNull(DataManager.user.google_user_id) && !Strings.isEmptyOrNull(DataManager.user.email)) //-- LOGGED IN
                    {
                        if(!Strings.isEmptyOrNull((String) message.obj))
                            Toast.makeText(ApplicationClass.context, (String) message.obj, Toast.LENGTH_LONG).show();
                        DataManager.user.NotifyObservers_Login();
                    }
                    else if(message.arg1 == 1 && message.arg2 == 0 && message.obj != null) //-- GET/UPDATE DATA
                    {
                        // The message box is shown over MainActivity.this_static, and the Google
                        // data is cleared.
                        Dialogs.MessageBox(MainActivity.this_static, Strings.getString(R.string.google_login_error), (String) message.obj);
                        DataManager.user.ClearGoogleData();
                        LoadingDialog.Dismiss();
                        Log.e("GOOGLE", "LoginWithGoogle: PAGE_USER_LOGIN error: Incomplete user data");
                    }
                    else if((!Strings.isEmptyOrNull((String) message.obj)))
                    {
                        Toast.makeText(ApplicationClass.context, (String) message.obj, Toast.LENGTH_LONG).show();
                        Dialogs.MessageBox(MainActivity.this_static, Strings.getString(R.string.google_login_error), (String) message.obj);
                        DataManager.user.ClearGoogleData();
                        LoadingDialog.Dismiss();
                        Log.e("GOOGLE", "LoginWithGoogle: PAGE_USER_LOGIN error: Check server error response");
                    }
                    else
                    {
                        Toast.makeText(ApplicationClass.context, R.string.google_login_error, Toast.LENGTH_LONG).show();
                        DataManager.user.ClearGoogleData();
                        LoadingDialog.Dismiss();
                        Log.e("GOOGLE", "LoginWithGoogle: PAGE_USER_LOGIN error: Unknown error");
                    }
                }
                catch(Exception e)
                {
                    ErrorHandler.PrintError(e);
                }
            });

            // Switches the drawer progress off, whatever the outcome.
            if(DrawerMenuFragment.staticThis != null) Threads.RunOnUI(() ->
            {
                try
                {
                    DrawerMenuFragment.staticThis.UpdateLoginProgress(false);
                }
                catch(Exception e) {}
            });
        });
    }

    /**
     * Static flag shared by every User; UseFacebookToLogin sets it to true before the SDK login
     * starts.
     */
    public static boolean login_process = false;
    /**
     * Static callbacks shared by every User and set by UseFacebookToLogin. The social login flows
     * run on_login_success on the UI thread once the post-login wishlist refresh finishes.
     */
    public static Runnable on_login_success, on_login_error;
    public static void UseGoogleToLogin(final MainActivity activity
    , final boolean reconect, final Runnable run_success, final Runnable run_error)
    {
    }

    /**
     * Starts the SDK's Facebook login from MainActivity.this_static, asking for the email and
     * public_profile permissions. The result arrives after this method returns, which is why the
     * callbacks are kept in the statics. reconect true shows the loading dialog first.
     */
    public void UseFacebookToLogin(boolean reconect, final Runnable on_login_success, final Runnable on_login_error)
    {
        User.on_login_success = on_login_success;
        User.on_login_error = on_login_error;
        User.login_process = true;

        if(reconect) LoadingDialog.Show();
        LoginManager.getInstance().logInWithReadPermissions(MainActivity.this_static, Arrays.asList("email", "public_profile"));
    }

    /**
     * Facebook counterpart of LoginWithGoogle, taking access token, user id, email in that order,
     * unlike LoginWithGoogle's id, email, token. AutoLogin passes the stored token, id and
     * username in this order.
     */
    public void LoginWithFacebook(final String fb_user_access, final String fb_user_id, final String fb_user_email)
    {
        // An empty access token returns before any UI or request.
        if(Strings.NullToEmpty(fb_user_access).equals("")) return;
        if(DrawerMenuFragment.staticThis != null) Threads.RunOnUI(() ->
        {
            try
            {
                DrawerMenuFragment.staticThis.UpdateLoginProgress(true);
            }
            catch(Exception e) {}
        });
        LoadingDialog.Show(Strings.getString(R.string.facebook_login_eshop));
        final Message message = new Message();

        Threads.RunOnBackground(() ->
        {
            Threads.PrepareLooper();

            String fb_error_msg = null;
            boolean fb_error = true, fb_new_account = false;

            try
            {
                Map<String, String> params = Remote.GetDefaultNameValuePairs();
                String result;

                // Same email check as in the Google flow, with provider "facebook"; only an
                // exception counts as an error.
                if(!Strings.NullToEmpty(fb_user_email).equals("")) params.put("email", fb_user_email);
                params.put("provider", "facebook");
                result = Remote.GetRemoteData("https://www.store.example/android/user_email.php", params);
                if(Strings.NullToEmpty(result).contains("<error>0</error>") && Strings.NullToEmpty(result).contains("<account>1</account>"))
                    fb_new_account = true;
                fb_error = false;
            }
            catch(Exception e)
            {
                ErrorHandler.PrintError(e);
            }

            if(fb_error)
            {
                message.arg1 = 0;
                message.arg2 = 0;
                message.obj = ApplicationClass.context.getString(R.string.facebook_login_error);
                DataManager.user.ClearFacebookData();
            }
            else if(!fb_new_account)
            {
                message.arg1 = 1;
                message.arg2 = 0;
                message.obj = ApplicationClass.context.getString(R.string.login_dialog_registration_required);
                // Auto-registration with this object's profile, with its outcome ignored, as in
                // the Google flow.
                UpdateServer(true, null, Result.EMPTY_RESULT); //-- AUTO REGISTER
            }
            else
            {
                try
                {
                    Map<String, String> params = Remote.GetDefaultNameValuePairs();
                    String result;

                    params.put("provider", "facebook");
                    params.put("username", fb_user_email);
                    params.put("token", fb_user_access);
                    params.put("providerid", fb_user_id);

                    result = Remote.GetRemoteData("https://www.store.example/android/login.php", params);
                    // Unlike the Google flow, an unparsable reply sets no message here, so it ends
                    // in the generic Facebook error toast.
                    if(!Strings.NullToEmpty(result).equals("#!DOWNLOADER_ERROR!#"))
                    {
                        User user = new User().CreateFromXML(result);

                        if(user != null)
                        {
                            if(Strings.NullToEmpty(user.message).equals("")) //--  IS SUCCESS
                            {
                                // As in the Google flow, the Facebook token, id and email are set
                                // after the copy because the reply does not carry them.
                                DataManager.user.CloneFrom(user);
                                DataManager.user.isLoggedIn = true;
                                DataManager.user.fb_access_token = fb_user_access;
                                DataManager.user.fb_user_id = fb_user_id;
                                DataManager.user.email = fb_user_email;
                                DataManager.user.username = fb_user_email;
                                DataManager.user.SaveToSharedPreferences();
                                GAnalytics.SetTrackerDimension(2, DataManager.user.order_count > 0 ? "Returning" : "New");
                                GAnalytics.SetTrackerDimension(3, "" + DataManager.user.order_count);
                                DataManager.user.GetWishListItems(null, null, null);
                                message.arg1 = 1;
                                message.arg2 = 1;
                            }
                            else
                            {
                                fb_error_msg = user.message;
                                message.obj = fb_error_msg;
                                DataManager.user.ClearFacebookData();
                            }
                        }
                    }
                }
                catch(Exception e)
                {
                    ErrorHandler.PrintError(e);
                    DataManager.user.ClearFacebookData();
                }
            }

            Threads.RunOnUI(() ->
            {
                try
                {
                    //-- arg1: 0 = ERROR, 1 = SUCCESS; arg2: 0 = NOT LOGGED IN, 1 = LOGGED IN

                    LoadingDialog.Dismiss();

                    // Outcome handling mirrors the Google flow, with the Facebook texts and
                    // ClearFacebookData.
                    if(message != null && message.arg1 == 1 && message.arg2 == 1)
                    {
                        DataManager.user.GetWishListItems(null, null, (Message msg) ->
                        {
                            if(on_login_success != null) Threads.RunOnUI(on_login_success);
                            return true;
                        });
                    }

                    // Like the Google flow, this branch tests the stored Facebook fields, not
                    // arg2.
                    if(message != null && message.arg1 == 1 && !Strings.isEmptyOrNull(DataManager.user.fb_access_token) && !Strings.isEmptyOrNull(DataManager.user.fb_user_id) && !Strings.isEmptyOrNull(DataManager.user.email)) //-- LOGGED IN
                    {
                        if(!Strings.isEmptyOrNull((String) message.obj))
                            Toast.makeText(ApplicationClass.context, (String) message.obj, Toast.LENGTH_LONG).show();
                        DataManager.user.NotifyObservers_Login();
                    }
                    else if(message != null && message.arg1 == 1 && message.arg2 == 0 && message.obj != null) //-- GET/UPDATE DATA
                    {
                        Dialogs.MessageBox(MainActivity.this_static, Strings.getString(R.string.facebook_login_error), (String) message.obj);
                        DataManager.user.ClearFacebookData();
                        LoadingDialog.Dismiss();
                    }
                    else if(message != null && (!Strings.isEmptyOrNull((String) message.obj)))
                    {
                        Toast.makeText(ApplicationClass.context, (String) message.obj, Toast.LENGTH_LONG).show();
                        Dialogs.MessageBox(MainActivity.this_static, Strings.getString(R.string.facebook_login_error), (String) message.obj);
                        DataManager.user.ClearFacebookData();
                        LoadingDialog.Dismiss();
                    }
                    else
                    {
                        Toast.makeText(ApplicationClass.context, R.string.facebook_login_error, Toast.LENGTH_LONG).show();
                        DataManager.user.ClearFacebookData();
                        LoadingDialog.Dismiss();
                    }
                }
                catch(Exception e)
                {
                    ErrorHandler.PrintError(e);
                }
            });

            if(DrawerMenuFragment.staticThis != null) Threads.RunOnUI(() ->
            {
                try
                {
                    DrawerMenuFragment.staticThis.UpdateLoginProgress(false);
                }
                catch(Exception e) {}
            });
        });
    }

    /**
     * Listener registered through AddObserver. Both methods are called on the UI thread, and
     * LoggedIn gets the user that sent the notification, which at every call site here is
     * DataManager.user.
     */
    public interface Events
    {
        void LoggedIn(User user);
        void LoggedOut();
    }
}

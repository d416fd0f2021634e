/*
 * Drives the shop app end to end from its drawer header: login, forgotten password, login through
 * the SDK's activity, registration, editing details, changing password and e-mail, deleting the
 * account, and reading a saved login back at the next start. Each test launches with Start, acts
 * by clicking views and setting EditText text, and waits with AppHost.RunUntil for the state it
 * expects, since results do not exist right after a click. The helpers build on each other:
 * OpenLogin opens the drawer first, LogIn opens the login dialog and submits, and OpenAccount
 * needs a user already logged in. State is read from DataManager.user,
 * FragmentNavigator.currentFragment, the latest toast and the dialogs Robolectric recorded.
 */
package gr.cyravio.eshop.gr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;

import gr.cyravio.eshop.gr.activities.MainActivity;
import gr.cyravio.eshop.gr.dialogs.LoginDialog;
import gr.cyravio.eshop.gr.fragments.HomeFragment;
import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.statics.FragmentNavigator;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Login and account, from the drawer header, against the stand-in's accounts (stubs/data/accounts.txt). */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void logsInFromTheDrawerHeaderAndAWrongPasswordShowsTheServersMessage() throws Exception {
        MainActivity activity = Start();
        Dialog login = OpenLogin(activity);

        Submit(login, "maria@example.com", "wrong");
        // A refused login shows the server's text as a toast and leaves the user logged out, with
        // the dialog open for another try.
        assertTrue(AppHost.RunUntil(() -> "Wrong password.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(DataManager.user.isLoggedIn);

        Submit(login, "maria@example.com", "maria123");
        // Success must both set isLoggedIn and close the dialog. The header then shows the
        // account's name, its e-mail and the logout label.
        assertTrue(AppHost.RunUntil(() -> DataManager.user.isLoggedIn && !login.isShowing(), 10000));
        assertEquals("Maria Papadopoulou", Text(activity, R.id.main_drawer_user_name));
        assertEquals("maria@example.com", Text(activity, R.id.main_drawer_user_email));
        assertEquals(activity.getString(R.string.main_drawer_logout), Text(activity, R.id.main_drawer_user_login_logout));
    }

    @Test
    public void forgotPasswordAsksTheServerAndTheRegisterLinkOpensRegistration() throws Exception {
        MainActivity activity = Start();
        Dialog login = OpenLogin(activity);
        ((EditText) login.findViewById(R.id.login_username)).setText("nikos@example.com");
        // Forgot-password takes the e-mail already typed in the username field and asks first in a
        // second dialog, whose OK sends the request.
        login.findViewById(R.id.login_forgot).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        // The answer appears in a dialog rather than a toast, so ShownText searches the dialogs
        // that are showing.
        assertTrue(AppHost.RunUntil(() -> ShownText("We have sent the instructions for a new password to nikos@example.com."), 10000));

        // The same login dialog is used again. Its register link closes it and opens the account
        // screen in registration mode, where the save button reads as register.
        login.findViewById(R.id.login_register).performClick();
        assertTrue(AppHost.RunUntil(() -> "account".equals(FragmentNavigator.currentFragment.NAVIGATOR_TAG), 5000));
        assertFalse(login.isShowing());
        assertEquals(activity.getString(R.string.account_footer_register), Text(activity, R.id.account_footer_save));
    }

    @Test
    public void theFacebookButtonHandsTheLoginToTheSdkWhoseResultLogsTheAccountIn() throws Exception {
        MainActivity activity = Start();
        Dialog login = OpenLogin(activity);
        // Cancelled on the SDK's screen: the loading dialog closes, the login dialog stays.
        login.findViewById(R.id.login_facebook).performClick();
        // The click starts the SDK activity for a result and shows a loading dialog, which is held
        // here so its closing can be checked.
        assertTrue(AppHost.RunUntil(() -> Loading() != null, 5000));
        Dialog loading = Loading();
        ShadowActivity.IntentForResult sdk = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), sdk.intent.getComponent().getClassName());
        // A cancelled result must close only the loading dialog and leave the user logged out.
        shadowOf(activity).receiveResult(sdk.intent, Activity.RESULT_CANCELED, null);
        assertTrue(AppHost.RunUntil(() -> !loading.isShowing(), 5000));
        assertTrue(login.isShowing());
        assertFalse(DataManager.user.isLoggedIn);

        login.findViewById(R.id.login_facebook).performClick();
        // A second click starts a new SDK activity. Its request is read back from the intent, so
        // the token is built for the same application id.
        sdk = shadowOf(activity).getNextStartedActivityForResult();

        // The SDK's login screen answers as Facebook would for the account of stubs/data/accounts.txt [facebook].
        LoginClient.Request request = sdk.intent.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
        // The token expires an hour from now, so it is still valid when the app uses it, and its
        // string is later expected in fb_access_token.
        AccessToken token = new AccessToken("EAAB-maria-fb", request.getApplicationId(), "1000000000000001", Arrays.asList("email", "public_profile"),
                Collections.emptyList(), Collections.emptyList(), AccessTokenSource.FACEBOOK_APPLICATION_WEB, new Date(System.currentTimeMillis() + 3600000L), new Date(), null);
        Bundle result = new Bundle();
        // createTokenResult ties the token to the request taken from the intent, and the result
        // travels under the SDK's RESULT_KEY.
        result.putParcelable(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token));
        shadowOf(activity).receiveResult(sdk.intent, Activity.RESULT_OK, new Intent().putExtras(result));

        // The name and e-mail come from the server's account, not from the token. The wait allows
        // 20 s, longer than a plain login.
        assertTrue(AppHost.RunUntil(() -> DataManager.user.isLoggedIn && "Maria Papadopoulou".equals(Text(activity, R.id.main_drawer_user_name)), 20000));
        assertEquals("maria@example.com", DataManager.user.username);
        assertEquals("EAAB-maria-fb", DataManager.user.fb_access_token);
        assertTrue(AppHost.RunUntil(() -> !login.isShowing(), 5000));
    }

    @Test
    public void registersANewUserWhoCanThenLogInButNotWithATakenEmail() throws Exception {
        MainActivity activity = Start();
        // Registration is reached through the login dialog's register link.
        OpenLogin(activity).findViewById(R.id.login_register).performClick();
        assertTrue(AppHost.RunUntil(() -> "account".equals(FragmentNavigator.currentFragment.NAVIGATOR_TAG), 5000));
        Type(activity, R.id.user_details_personal_name, "Anna Nikolaou");
        // This e-mail already has an account, so the first save must fail and stay on the account
        // screen.
        Type(activity, R.id.user_details_personal_email, "maria@example.com");
        Type(activity, R.id.user_details_personal_phone, "2107654321");
        Type(activity, R.id.user_details_personal_password_first, "anna123");
        Type(activity, R.id.user_details_personal_password_confirm, "anna123");
        Type(activity, R.id.user_details_location_address, "Stadiou 3");
        Type(activity, R.id.user_details_location_city, "Athens");
        Type(activity, R.id.user_details_location_tk, "10559");

        activity.findViewById(R.id.account_footer_save).performClick();
        assertTrue(AppHost.RunUntil(() -> "The e-mail maria@example.com is already registered.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("account", FragmentNavigator.currentFragment.NAVIGATOR_TAG);

        // With only the e-mail changed, the second save succeeds and goes home with a toast. The
        // new account then logs in, and its city comes back from the server.
        Type(activity, R.id.user_details_personal_email, "anna@example.com");
        activity.findViewById(R.id.account_footer_save).performClick();
        assertTrue(AppHost.RunUntil(() -> "home".equals(FragmentNavigator.currentFragment.NAVIGATOR_TAG), 10000));
        assertEquals("Your account anna@example.com has been created. You can now log in.", ShadowToast.getTextOfLatestToast());

        Dialog login = OpenLogin(activity);
        Submit(login, "anna@example.com", "anna123");
        assertTrue(AppHost.RunUntil(() -> DataManager.user.isLoggedIn && "Anna Nikolaou".equals(Text(activity, R.id.main_drawer_user_name)), 10000));
        assertEquals("Athens", DataManager.user.city);
    }

    @Test
    public void editsTheDetailsChangesThePasswordAndLogsOut() throws Exception {
        MainActivity activity = Start();
        LogIn(activity, "nikos@example.com", "nikos123");
        OpenAccount(activity);
        Type(activity, R.id.user_details_location_city, "Kalamaria");
        activity.findViewById(R.id.account_footer_save).performClick();
        assertTrue(AppHost.RunUntil(() -> "Your details have been saved.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The edited city must be in DataManager.user as soon as the toast shows.
        assertEquals("Kalamaria", DataManager.user.city);

        OpenAccount(activity);
        activity.findViewById(R.id.user_details_personal_change_password).performClick();
        // The latest dialog is the change-password one that the click just opened.
        Dialog change = ShadowDialog.getLatestDialog();
        ((EditText) change.findViewById(R.id.change_password_old)).setText("nikos123");
        ((EditText) change.findViewById(R.id.change_password_new)).setText("nikos456");
        ((EditText) change.findViewById(R.id.change_password_confirm)).setText("nikos456");
        change.findViewById(R.id.dialog_ok).performClick();
        // The dialog closes only on a success reply, so both conditions are awaited together.
        assertTrue(AppHost.RunUntil(() -> !change.isShowing() && "Your new password has been saved.".equals(ShadowToast.getTextOfLatestToast()), 10000));

        // Logout from the drawer header clears the user and the header.
        OpenDrawer(activity);
        activity.findViewById(R.id.main_drawer_user_login_logout).performClick();
        // The header button asks first, and dialog_logout confirms. Clearing happens at once, so
        // no waiting follows.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_logout).performClick();
        assertFalse(DataManager.user.isLoggedIn);
        assertNull(DataManager.user.username);
        assertEquals(activity.getString(R.string.main_drawer_account), Text(activity, R.id.main_drawer_user_name));
        assertEquals(activity.getString(R.string.main_drawer_login), Text(activity, R.id.main_drawer_user_login_logout));

        // The new password logs in, and the server kept the new city.
        LogIn(activity, "nikos@example.com", "nikos456");
        // The city is read after a fresh login with the new password, which shows that the server
        // stored the edit and not just the local user.
        assertEquals("Kalamaria", DataManager.user.city);
    }

    @Test
    public void changesTheEmailThenDeletesTheAccount() throws Exception {
        MainActivity activity = Start();
        LogIn(activity, "eleni@example.com", "eleni123");
        OpenAccount(activity);
        // Changing the e-mail logs the user out, and the dialog asks them to log in again with the
        // new address.
        activity.findViewById(R.id.user_details_personal_change_email).performClick();
        Dialog change = ShadowDialog.getLatestDialog();
        ((EditText) change.findViewById(R.id.change_email_edit)).setText("eleni.k@example.com");
        change.findViewById(R.id.dialog_ok).performClick();
        assertTrue(AppHost.RunUntil(() -> ShownText("Your e-mail is now eleni.k@example.com. Please log in again."), 10000));
        assertFalse(DataManager.user.isLoggedIn);

        LogIn(activity, "eleni.k@example.com", "eleni123");
        OpenAccount(activity);
        activity.findViewById(R.id.user_details_personal_account_delete).performClick();
        // Deleting asks for confirmation. Afterwards the user is logged out and sent home, and a
        // login with that address finds no account.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        assertTrue(AppHost.RunUntil(() -> ShownText("Your account eleni.k@example.com has been deleted."), 10000));
        assertFalse(DataManager.user.isLoggedIn);
        assertEquals("home", FragmentNavigator.currentFragment.NAVIGATOR_TAG);

        Submit(OpenLogin(activity), "eleni.k@example.com", "eleni123");
        assertTrue(AppHost.RunUntil(() -> "There is no account with this e-mail.".equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    @Test
    public void loginRefusesAnEmptyFieldOrABadEmailBeforeSending() throws Exception {
        MainActivity activity = Start();
        Dialog login = OpenLogin(activity);
        // The three cases are a whitespace-only username, an address lacking the @, and an empty
        // password. Each is refused with its own toast straight after the click, with no wait.
        Submit(login, " ", "maria123");
        assertEquals(activity.getString(R.string.login_dialog_toast_empty_username), ShadowToast.getTextOfLatestToast());
        Submit(login, "maria.example.com", "maria123");
        assertEquals(activity.getString(R.string.login_dialog_toast_invalid_username), ShadowToast.getTextOfLatestToast());
        Submit(login, "maria@example.com", "");
        assertEquals(activity.getString(R.string.login_dialog_toast_empty_password), ShadowToast.getTextOfLatestToast());
        // A condition that never holds makes RunUntil simply run the app for a second, so any
        // request that did go out would have time to log the user in.
        AppHost.RunUntil(() -> false, 1000);
        assertFalse(DataManager.user.isLoggedIn);
        assertTrue(login.isShowing());
    }

    @Test
    public void theSavedLoginIsReadBackAtTheNextStart() throws Exception {
        MainActivity first = Start();
        LogIn(first, "maria@example.com", "maria123");

        // The next start: a new process holds no user in memory, only what the login saved.
        DataManager.user.Clear();
        // The second launch must read back the saved username and password and log in with no
        // dialog.
        MainActivity activity = Start();
        assertTrue(AppHost.RunUntil(() -> DataManager.user.isLoggedIn, 10000));
        assertEquals("maria@example.com", DataManager.user.username);
        assertEquals("maria123", DataManager.user.password);
        OpenDrawer(activity);
        assertEquals("Maria Papadopoulou", Text(activity, R.id.main_drawer_user_name));
    }

    /** The app started from the launcher, at home. */
    private static MainActivity Start() throws Exception {
        AppHost.Shop();
        HostHttps.Install();
        MainActivity activity = AppHost.Launch(null);
        // Both the loaded flag and the home tag must hold, so a home screen that is shown but
        // still loading is not taken as ready.
        assertTrue(AppHost.RunUntil(() -> HomeFragment.is_loaded && "home".equals(FragmentNavigator.currentFragment.NAVIGATOR_TAG), 30000));
        return activity;
    }

    private static void OpenDrawer(MainActivity activity) throws Exception {
        activity.findViewById(R.id.main_top_actionbar_menu_handler).performClick();
        // The click only starts the drawer opening. Waiting for isDrawerOpen makes sure the header
        // views are there to click.
        assertTrue(AppHost.RunUntil(() -> activity.drawer_menu.isDrawerOpen(), 5000));
    }

    /** The login dialog, opened from the drawer header. */
    private static Dialog OpenLogin(MainActivity activity) throws Exception {
        OpenDrawer(activity);
        activity.findViewById(R.id.main_drawer_user_login_logout).performClick();
        // The dialog is reached through the static LoginDialog.dialogStatic, which must be set and
        // showing.
        assertTrue(AppHost.RunUntil(() -> LoginDialog.dialogStatic != null && LoginDialog.dialogStatic.isShowing(), 5000));
        return LoginDialog.dialogStatic;
    }

    private static void LogIn(MainActivity activity, String email, String password) throws Exception {
        Submit(OpenLogin(activity), email, password);
        // LogIn waits for dialogStatic to become null, so a successful login must clear that field
        // and not only hide the dialog.
        assertTrue(AppHost.RunUntil(() -> DataManager.user.isLoggedIn && LoginDialog.dialogStatic == null, 10000));
    }

    /** The account screen of the logged-in user, opened from the drawer header's name. */
    private static void OpenAccount(MainActivity activity) throws Exception {
        OpenDrawer(activity);
        // Clicking the name while logged in opens the account screen. The wait also needs the name
        // field to exist before Type is used on any field there.
        activity.findViewById(R.id.main_drawer_user_name).performClick();
        assertTrue(AppHost.RunUntil(() -> "account".equals(FragmentNavigator.currentFragment.NAVIGATOR_TAG)
                && activity.findViewById(R.id.user_details_personal_name) != null, 5000));
    }

    private static void Submit(Dialog login, String email, String password) {
        ((EditText) login.findViewById(R.id.login_username)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        // This only clicks. Callers wait for the outcome themselves, apart from the local checks,
        // whose toasts appear at once.
        login.findViewById(R.id.login_login).performClick();
    }

    private static void Type(MainActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String Text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The loading dialog last shown, while it shows, or null. */
    private static Dialog Loading() {
        // A loading dialog is recognised by its dialog_inner_ring view. reduce keeps the last such
        // dialog shown, and it counts only while it is still showing.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.dialog_inner_ring) != null).reduce((a, b) -> b)
                .filter(Dialog::isShowing).orElse(null);
    }

    /** Whether a showing dialog holds the text. */
    private static boolean ShownText(String text) {
        // AppHost.Texts gathers the texts under the dialog's decor view, and any showing dialog
        // containing the exact text is a match.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && AppHost.Texts(d.getWindow().getDecorView()).contains(text));
    }
}

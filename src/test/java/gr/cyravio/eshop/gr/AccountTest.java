package gr.cyravio.eshop.gr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import gr.cyravio.eshop.gr.activities.MainActivity;
import gr.cyravio.eshop.gr.dialogs.LoginDialog;
import gr.cyravio.eshop.gr.fragments.HomeFragment;
import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.statics.FragmentNavigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A11 login and A12 account, from the drawer header, against the stand-in's accounts (stubs/data/accounts.txt). */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void logsInFromTheDrawerHeaderAndAWrongPasswordShowsTheServersMessage() throws Exception {
        MainActivity activity = Start();
        Dialog login = OpenLogin(activity);

        Submit(login, "maria@example.com", "wrong");
        assertTrue(AppHost.RunUntil(() -> "Wrong password.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(DataManager.user.isLoggedIn);

        Submit(login, "maria@example.com", "maria123");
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
        login.findViewById(R.id.login_forgot).performClick();
        Dialog forgot = ShadowDialog.getLatestDialog();
        forgot.findViewById(R.id.dialog_ok).performClick();
        assertTrue(AppHost.RunUntil(() -> ShownText("We have sent the instructions for a new password to nikos@example.com."), 10000));

        login.findViewById(R.id.login_register).performClick();
        assertTrue(AppHost.RunUntil(() -> "account".equals(FragmentNavigator.currentFragment.NAVIGATOR_TAG), 5000));
        assertFalse(login.isShowing());
        assertEquals(activity.getString(R.string.account_footer_register), Text(activity, R.id.account_footer_save));
    }

    /** The app started from the launcher, at home. */
    private static MainActivity Start() throws Exception {
        AppHost.Shop();
        MainActivity activity = AppHost.Launch(null);
        assertTrue(AppHost.RunUntil(() -> HomeFragment.is_loaded && "home".equals(FragmentNavigator.currentFragment.NAVIGATOR_TAG), 30000));
        return activity;
    }

    /** The login dialog, opened from the drawer header. */
    private static Dialog OpenLogin(MainActivity activity) throws Exception {
        activity.findViewById(R.id.main_top_actionbar_menu_handler).performClick();
        assertTrue(AppHost.RunUntil(() -> activity.drawer_menu.isDrawerOpen(), 5000));
        activity.findViewById(R.id.main_drawer_user_login_logout).performClick();
        assertTrue(AppHost.RunUntil(() -> LoginDialog.dialogStatic != null && LoginDialog.dialogStatic.isShowing(), 5000));
        return LoginDialog.dialogStatic;
    }

    private static void Submit(Dialog login, String email, String password) {
        ((EditText) login.findViewById(R.id.login_username)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_login).performClick();
    }

    private static String Text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Whether a showing dialog holds the text. */
    private static boolean ShownText(String text) {
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && AppHost.Texts(d.getWindow().getDecorView()).contains(text));
    }
}

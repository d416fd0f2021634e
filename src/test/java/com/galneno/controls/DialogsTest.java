/*
 * Exercises the library's dialogs inside a Robolectric activity. MessageBox builds its own view,
 * whose title, message and buttons are found by id. Dialogs.DressedMessageBox fills an app layout
 * whose parts are found by tag. After each show or click the tests run the main looper with
 * idle(), because the dialogs and their callbacks are posted there; then they check visibility,
 * texts and click counts. Toasts keeps the last toast, so a new Show cancels it.
 */
package com.galneno.controls;

import static com.galneno.controls.Helpers.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galneno.controls.dialogs.MessageBox;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.Dialogs;
import com.galneno.controls.statics.Toasts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** MessageBox, Dialogs and Toasts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DialogsTest {

    private Activity activity;

    @Before
    public void setUp() {
        // A plain platform Activity is enough as the host window; setup() brings it to resumed so
        // that dialogs can be shown on it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Reads the current text of one of the MessageBox's own views, found by its id inside
     * dialogView.
     */
    private static String text(MessageBox box, int id) { return ((TextView) box.dialogView.findViewById(id)).getText().toString(); }

    @Test
    public void messageBoxShowsItsTextAndConfirmRunsTheCallbackOnceClosed() {
        // One-element arrays let the lambdas store results for later asserts. The box itself is
        // held in an array so the callback can reach the box built in the same statement.
        final MessageBox[] box = new MessageBox[1];
        final boolean[] closedWhenRun = {false};
        // The callback records whether the dialog was already dismissed when it ran, which the
        // assertion after the confirm click requires.
        box[0] = new MessageBox(activity, "Title", "Message", () -> closedWhenRun[0] = !box[0].dialogThis.isShowing());
        idle();
        assertTrue(box[0].dialogThis.isShowing());
        assertEquals("Title", text(box[0], R.id.messagedialog_title));
        assertEquals("Message", text(box[0], R.id.messagedialog_message));

        box[0].dialogView.findViewById(R.id.messagedialog_confirm).performClick();
        idle();
        assertTrue(closedWhenRun[0]);
    }

    @Test
    public void buttonsTakeTheirTextsAndCallbacks() {
        int[] clicks = {0};
        // With a null title, the divider under the title is expected to be gone, as is the cancel
        // button hidden by HideNegativeButton.
        MessageBox box = new MessageBox(activity, null, "Message", null).HideNegativeButton()
                .SetPositiveButton("Again", () -> clicks[0]++, false)
                .SetMiddleButton("Later", null);
        idle();
        assertEquals(View.GONE, box.dialogView.findViewById(R.id.messagedialog_cancel).getVisibility());
        assertEquals(View.GONE, box.dialogView.findViewById(R.id.messagedialog_title_divider).getVisibility());
        assertEquals("Again", text(box, R.id.messagedialog_confirm));

        box.dialogView.findViewById(R.id.messagedialog_confirm).performClick();
        idle();
        assertEquals(1, clicks[0]);
        assertTrue(box.dialogThis.isShowing());

        // The middle button has a null callback yet still closes the dialog, and the check needs
        // no idle() first.
        box.dialogView.findViewById(R.id.messagedialog_button_middle).performClick();
        assertFalse(box.dialogThis.isShowing());
    }

    @Test
    public void dialogsFillTheLayoutAndReportTheDismiss() {
        boolean[] dismissed = {false};
        Dialog dialog = Dialogs.DressedMessageBox(activity, gr.cyravio.eshop.gr.R.layout.dialog_message_box, "Title", "Message", () -> dismissed[0] = true);
        View box = dialog.findViewById(gr.cyravio.eshop.gr.R.id.dialog_base);
        assertEquals("Title", ((TextView) box.findViewWithTag("title")).getText().toString());
        assertEquals("Message", ((TextView) box.findViewWithTag("message")).getText().toString());

        // The dressed dialog's positive button is found by its tag; clicking it must both dismiss
        // the dialog and run the callback given when the dialog was created.
        box.findViewWithTag("button_positive").performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertTrue(dismissed[0]);

        // The plain Dialogs.MessageBox shows a platform AlertDialog, so its message is read
        // through the shadow of the latest AlertDialog.
        Dialogs.MessageBox(activity, "Alert", "Text");
        idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Text", shadowOf(alert).getMessage().toString());
    }

    @Test
    public void toastShowsTheTextAndANewShowCancelsTheLastOne() {
        Toasts.Show("Hello");
        idle();
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());

        Toast first = ShadowToast.getLatestToast();
        // Empty text still cancels the previous toast. The count staying at 1 shows that no toast
        // was shown for the empty text.
        Toasts.Show("");
        idle();
        assertTrue(shadowOf(first).isCancelled());
        assertEquals(1, ShadowToast.shownToastCount());
    }
}

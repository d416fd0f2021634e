/*
 * Shows Android toasts from any thread. Every display overload ends in one of four workers. Each
 * worker first queues a cancel of the previous toast, then queues a UI-thread runnable that
 * builds, positions and shows a new one. The current toast lives in one static field, written only
 * inside those runnables and read by GetLastToast. Text toasts come from makeText, and layout
 * toasts wrap an inflated or supplied View. ShowToView turns an anchor view's screen position into
 * top-left offsets and hands them to the text path. Exceptions raised while building a toast are
 * printed, not thrown.
 */
package com.galneno.controls.statics;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class Toasts {

    /**
     * Returns whatever the last executed UI runnable stored, or null before any toast or after a
     * clear has run; right after a Show call it can still return the older toast, because both the
     * clear and the creation are only queued.
     */
    public static Toast GetLastToast() { return toast; }

    /**
     * Volatile because it is assigned inside UI-thread runnables but may be read from any thread
     * through GetLastToast.
     */
    private static volatile Toast toast = null;

    /**
     * Side of the anchor view where ShowToView places the toast; any value other than LEFT_OF,
     * RIGHT_OF or ABOVE, null included, is handled as BELOW.
     */
    public enum DIALOG_POSITION {
        LEFT_OF,
        RIGHT_OF,
        ABOVE,
        BELOW
    }

    /**
     * Resource-id overloads resolve the text with Strings.get and delegate to the matching String
     * overload; forms that take x and y but no gravity pin the toast to TOP|LEFT, so the offsets
     * count from the screen's top-left corner.
     */
    public static void Show(int string_id)                                                          { Show(Strings.get(string_id), DEFAULT_DURATION, DEFAULT_GRAVITY, DEFAULT_X_OFFSET, DEFAULT_Y_OFFSET); }
    public static void Show(int string_id, int duration)                                            { Show(Strings.get(string_id), duration, DEFAULT_GRAVITY, DEFAULT_X_OFFSET, DEFAULT_Y_OFFSET); }
    public static void Show(int string_id, int duration, int x, int y)                              { Show(Strings.get(string_id), duration, Gravity.TOP | Gravity.LEFT, x ,y); }
    public static void Show(int string_id, int duration, int gravity)                               { Show(Strings.get(string_id), duration, gravity, DEFAULT_X_OFFSET, DEFAULT_Y_OFFSET); }
    public static void Show(int string_id, int duration, int gravity, int x, int y)                 { Show(Strings.get(string_id), duration, gravity, x, y ); }

    public static void Show(String text)                                                            { Show(text, DEFAULT_DURATION, DEFAULT_GRAVITY, DEFAULT_X_OFFSET, DEFAULT_Y_OFFSET); }
    public static void Show(String text, int duration)                                              { Show(text, duration, DEFAULT_GRAVITY, DEFAULT_X_OFFSET, DEFAULT_Y_OFFSET); }
    /**
     * With TOP|LEFT, x=100 and y=300 put the toast's top-left corner 100 px right and 300 px down;
     * ShowToView uses this form.
     */
    public static void Show(String text, int duration, int x, int y)                                { Show(text, duration, Gravity.TOP | Gravity.LEFT, x ,y); }
    public static void Show(String text, int duration, int gravity)                                 { Show(text, duration, gravity, DEFAULT_X_OFFSET, DEFAULT_Y_OFFSET); }
    public static void Show(final String text, final int duration, final int gravity, final int x, final int y) {
        // Queued before the empty check, so even a null or empty text cancels the toast currently
        // showing.
        ClearPrevious();

        // For empty text nothing new is queued, so the field stays null once the queued clear has
        // run.
        if (Strings.isEmptyOrNull(text)) return;

        Threads.RunOnUI(() -> {
            try {
                // makeText supplies the standard text layout; duration is passed through
                // unchanged, normally LENGTH_SHORT or LENGTH_LONG.
                toast = Toast.makeText(Application.context, text, duration);
                toast.setGravity(gravity, x, y);
                toast.show();
            }
            catch (Exception e) { ErrorHandler.PrintError(e); }
        });
    }

    public static void ShowCustom(int resource)                                                     { ShowCustom(resource, DEFAULT_DURATION, DEFAULT_GRAVITY, DEFAULT_X_OFFSET, DEFAULT_Y_OFFSET); }
    public static void ShowCustom(int resource, int duration)                                       { ShowCustom(resource, duration, DEFAULT_GRAVITY, DEFAULT_X_OFFSET, DEFAULT_Y_OFFSET); }
    public static void ShowCustom(int resource, int duration, int gravity)                          { ShowCustom(resource, duration, gravity, DEFAULT_X_OFFSET, DEFAULT_Y_OFFSET); }
    public static void ShowCustom(int resource, int duration, int gravity, int x, int y) {
        ClearPrevious();

        // No text check in this path: the layout is shown exactly as inflated.
        Threads.RunOnUI(() -> {
            try {
                Context context = Application.context;
                toast = new Toast(context);
                toast.setGravity(gravity, x, y);
                // Inflated without a parent; an invalid resource id throws here after the field
                // already holds the new, unshown toast, and the catch only prints the error.
                toast.setView(LayoutInflater.from(context).inflate(resource, null));
                toast.setDuration(duration);
                toast.show();
            }
            catch (Exception e) { ErrorHandler.PrintError(e); }
        });
    }

    public static void ShowDressed(int resource, int string_id, int textview)                       { ShowDressed(resource, string_id, textview, DEFAULT_DURATION, DEFAULT_GRAVITY, DEFAULT_X_OFFSET, DEFAULT_Y_OFFSET); }
    public static void ShowDressed(int resource, int string_id, int textview, int duration)         { ShowDressed(resource, string_id, textview, duration, DEFAULT_GRAVITY, DEFAULT_X_OFFSET, DEFAULT_Y_OFFSET); }
    public static void ShowDressed(int resource, int string_id, int textview, int duration, int gravity) { ShowDressed(resource, string_id, textview, duration, gravity, DEFAULT_X_OFFSET, DEFAULT_Y_OFFSET); }
    /**
     * The id is resolved with Strings.getString before delegating, so an empty resolved text is
     * stopped by the String form's empty check.
     */
    public static void ShowDressed(int resource, int string_id, int textview, int duration, int gravity, int x, int y) { ShowDressed(resource, Strings.getString(string_id), textview, duration, gravity, x, y); }

    public static void ShowDressed(int resource, String text, int textview)                         { ShowDressed(resource, text, textview, DEFAULT_DURATION, DEFAULT_GRAVITY, DEFAULT_X_OFFSET, DEFAULT_Y_OFFSET); }
    public static void ShowDressed(int resource, String text, int textview, int duration)           { ShowDressed(resource, text, textview, duration, DEFAULT_GRAVITY, DEFAULT_X_OFFSET, DEFAULT_Y_OFFSET); }
    public static void ShowDressed(int resource, String text, int textview, int duration, int gravity) { ShowDressed(resource, text, textview, duration, gravity, DEFAULT_X_OFFSET, DEFAULT_Y_OFFSET); }
    public static void ShowDressed(final int resource, final String text, final int textview, final int duration, final int gravity, final int x, final int y) {
        ClearPrevious();

        // As in Show, the clear is already queued, so empty text still removes the old toast.
        if (Strings.isEmptyOrNull(text)) return;

        Threads.RunOnUI(() -> {
            try {
                Context context = Application.context;
                toast = new Toast(context);
                toast.setGravity(gravity, x, y);
                toast.setDuration(duration);
                View layout = LayoutInflater.from(context).inflate(resource, null, true);
                // textview must be the id of a TextView inside the inflated layout; if it is
                // absent, findViewById returns null, setText throws, and the catch prints the
                // error without showing anything.
                TextView view = layout.findViewById(textview);
                view.setText(text);
                toast.setView(layout);
                toast.show();
            }
            catch (Exception e) { ErrorHandler.PrintError(e); }
        });
    }

    public static void ShowDressed(View layout)                                                     { ShowDressed(layout, DEFAULT_DURATION, DEFAULT_GRAVITY, DEFAULT_X_OFFSET, DEFAULT_Y_OFFSET); }
    public static void ShowDressed(View layout, int duration)                                       { ShowDressed(layout, duration, DEFAULT_GRAVITY, DEFAULT_X_OFFSET, DEFAULT_Y_OFFSET); }
    public static void ShowDressed(View layout, int duration, int gravity)                          { ShowDressed(layout, duration, gravity, DEFAULT_X_OFFSET, DEFAULT_Y_OFFSET); }
    public static void ShowDressed(final View layout, final int duration, final int gravity, final int x, final int y) {
        ClearPrevious();

        Threads.RunOnUI(() -> {
            try {
                toast = new Toast(Application.context);
                toast.setGravity(gravity, x, y);
                toast.setDuration(duration);
                // The caller's view is attached when the runnable runs, not at call time, so
                // changes made to it before then are what appears.
                toast.setView(layout);
                toast.show();
            }
            catch (Exception e) { ErrorHandler.PrintError(e); }
        });
    }

    /**
     * Defaults for every overload that omits an argument: short duration, bottom centre, no
     * horizontal shift.
     */
    private static final int DEFAULT_DURATION =     Toast.LENGTH_SHORT;
    private static final int DEFAULT_GRAVITY =      Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    private static final int DEFAULT_X_OFFSET =     0;
    /**
     * Evaluated once during class initialization, so Metrics must be able to convert by then; with
     * BOTTOM gravity this offset lifts the toast 20 dip above the bottom edge.
     */
    private static final int DEFAULT_Y_OFFSET =     Metrics.ConvertDipToPixels(20.0F);

    /**
     * Runs through Threads.RunOnUI, so it is ordered with the queued show runnables. A failing
     * cancel is ignored, and the field is dropped either way.
     */
    private static void ClearPrevious() {
        Threads.RunOnUI(() -> {
            // Checked inside the runnable, because the field reflects the earlier queued show
            // runnables only once they have run.
            if (toast != null) {
                try {
                    toast.cancel();
                }
                catch (Exception ignore) {}
                toast = null;
            }
        });
    }

    public static void ShowToView(final View view, final int string_id) {
        ShowToView(view, Strings.get(string_id), DEFAULT_DURATION, DIALOG_POSITION.ABOVE);
    }

    public static void ShowToView(final View view, final int string_id, final DIALOG_POSITION position) {
        ShowToView(view, Strings.get(string_id), DEFAULT_DURATION, position);
    }

    public static void ShowToView(final View view, final int string_id, final int duration, final DIALOG_POSITION position) {
        ShowToView(view, Strings.get(string_id), duration, position);
    }

    public static void ShowToView(final View view, final String string) {
        ShowToView(view, string, DEFAULT_DURATION, DIALOG_POSITION.ABOVE);
    }

    public static void ShowToView(final View view, final String string, final DIALOG_POSITION position) {
        ShowToView(view, string, DEFAULT_DURATION, position);
    }

    public static void ShowToView(final View view, final String string, final int duration, final DIALOG_POSITION position) {
        // Measuring happens on the calling thread; only the display itself is queued through Show.
        try {
            int x = 0;
            int y = 0;
            int offset =  Metrics.DIPS_05;

            int[] viewPosition = new int[2];
            // Fills the view's left and top in screen pixels, the same origin the TOP|LEFT
            // placement in Show uses.
            view.getLocationOnScreen(viewPosition);

                 // For a view at (200, 500), 80 wide and 40 high, with offset o: LEFT_OF gives x =
                 // 120 - o, RIGHT_OF gives x = 280 + o, ABOVE gives y = 500 - 80 - o = 420 - o
                 // (twice the height), BELOW gives y = 540 + o; the other axis keeps the view's
                 // own coordinate.
                 if (position == DIALOG_POSITION.LEFT_OF  ) x = (-view.getWidth() - offset);
            else if (position == DIALOG_POSITION.RIGHT_OF ) x = (view.getWidth() + offset);
            else if (position == DIALOG_POSITION.ABOVE    ) y = (-view.getHeight() * 2 - offset);
            else                                             y = (view.getHeight() + offset); // BELOW

            x = (viewPosition[0] + x);
            y = (viewPosition[1] + y);

            // Going through Show means the empty-text check and the clearing of the previous toast
            // apply here too.
            Toasts.Show(string, duration, x, y);
        } catch (Exception e) {
            // A null view or any other failure while measuring ends here, printed, with no toast
            // shown.
            ErrorHandler.PrintError(e);
        }
    }
}

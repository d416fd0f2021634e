package com.galneno.controls.statics;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Message boxes. A dressed message box inflates the caller's layout into a full-screen
 * translucent dialog and finds its views by tag: "title", "message", "button_positive" and
 * "button_negative". A layout without the text tags gets title and message in its first two
 * untagged TextViews.
 */
public class Dialogs {

    /** A dismiss callback written as a subclass: run() calls onDismiss(). */
    public static abstract class OnDialogDismissed implements Runnable {
        public abstract void onDismiss();

        @Override
        public void run() { onDismiss(); }
    }

    //region Dressed Message Box
    public static Dialog DressedMessageBox(Activity activity, int layout, int title, int message) { return DressedMessageBox(activity, layout, title, message, null); }
    public static Dialog DressedMessageBox(Activity activity, int layout, int title, int message, Runnable onDismiss) {
        return activity == null ? null : DressedMessageBox(activity, layout, activity.getString(title), activity.getString(message), onDismiss);
    }
    public static Dialog DressedMessageBox(Activity activity, int layout, String title, String message) { return DressedMessageBox(activity, layout, title, message, null); }

    /**
     * Shows the box and returns it. Both buttons close it, and onDismiss runs whenever it closes,
     * by a button, Back or the caller's dismiss. A null or empty title hides the title view.
     * Called off the UI thread, the box is built there and null is returned; null also comes back
     * without an activity or on an error.
     */
    public static Dialog DressedMessageBox(final Activity activity, final int layout, final String title, final String message, final Runnable onDismiss) {
        if (activity == null) return null;
        if (!Threads.isMainThread()) {
            Threads.RunOnUI(() -> DressedMessageBox(activity, layout, title, message, onDismiss));
            return null;
        }

        try {
            final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            Application.ApplyInsetsToDialog(dialog);
            View view = activity.getLayoutInflater().inflate(layout, null, false);

            List<TextView> texts = new ArrayList<>();
            FindUntaggedTexts(view, texts);
            TextView viewTitle = view.findViewWithTag("title");
            TextView viewMessage = view.findViewWithTag("message");
            if (viewTitle == null && texts.size() > 1) viewTitle = texts.remove(0);
            if (viewMessage == null && !texts.isEmpty()) viewMessage = texts.get(0);

            if (viewTitle != null) {
                viewTitle.setText(title);
                viewTitle.setVisibility(Strings.isEmptyOrNull(title) ? View.GONE : View.VISIBLE);
            }
            if (viewMessage != null) viewMessage.setText(message);

            for (String tag : new String[] {"button_positive", "button_negative"}) {
                View button = view.findViewWithTag(tag);
                if (button != null) button.setOnClickListener(v -> dialog.dismiss());
            }

            if (onDismiss != null) dialog.setOnDismissListener(d -> {
                try { onDismiss.run(); } catch (Exception e) { ErrorHandler.PrintError(e); }
            });

            dialog.setContentView(view);
            dialog.setCancelable(true);
            dialog.show();
            return dialog;
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
            return null;
        }
    }

    private static void FindUntaggedTexts(View v, List<TextView> found) {
        if (v instanceof TextView && v.getTag() == null) found.add((TextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) FindUntaggedTexts(((ViewGroup) v).getChildAt(i), found);
        }
    }
    //endregion Dressed Message Box

    //region Plain Dialogs
    /** A platform alert with an OK button; built on the UI thread. */
    public static void MessageBox(final Activity activity, final String title, final String message) {
        if (activity == null) return;
        Threads.RunOnUI(() -> {
            try {
                new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
            } catch (Exception e) { ErrorHandler.PrintError(e); }
        });
    }

    /**
     * A scrolling list of HTML items under a title. Picking one closes the list and hands
     * onSelect a message whose arg1 is the item's index. show_cancel adds a Cancel button; Back
     * and a tap outside close the list in any case.
     */
    public static void DropDownScrollList(final Context context, final String[] items, final Handler.Callback onSelect, final String title, final boolean show_cancel) {
        Threads.RunOnUI(() -> {
            try {
                CharSequence[] texts = new CharSequence[items.length];
                for (int i = 0; i < items.length; i++) texts[i] = Strings.Html(items[i]);

                AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setItems(texts, (d, which) -> {
                    Message message = Message.obtain();
                    message.arg1 = which;
                    onSelect.handleMessage(message);
                });
                if (show_cancel) builder.setNegativeButton(android.R.string.cancel, null);
                builder.show();
            } catch (Exception e) { ErrorHandler.PrintError(e); }
        });
    }
    //endregion Plain Dialogs
}

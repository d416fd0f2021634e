/*
 * Builds a full-screen translucent dialog from a layout with a title, a scrollable message, a
 * content slot and up to three buttons. The constructor inflates the layout, wires the cancel and
 * confirm buttons, sizes the box from Metrics and queues the show on the UI thread. The setters
 * return this so calls can be chained after construction. The button, view and font setters post
 * their work through Threads.RunOnUI, while the text and padding setters change views on the
 * calling thread. Dismiss releases the dialog for good.
 */
package com.galneno.controls.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galneno.controls.R;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.statics.Views;
import com.galneno.controls.views.TextViewUtils;
import com.galneno.controls.views.nvkScrollView;

@SuppressWarnings({"unused", "UnusedReturnValue"})
public class MessageBox {
    //region Member Variables
    private boolean negative_visible = true;
    // The inflated layout root. It is null when no activity was given and after Dismiss has run,
    // and each method checks for that or ignores the resulting exception.
    public View dialogView;
    public Dialog dialogThis;
    // Padding shared by every box constructed afterwards. Only values above zero are applied, in
    // the constructor.
    private static int global_padding;
    //endregion Member Variables

    //region Constructor
    public MessageBox(@Nullable Activity activity, @Nullable String title, @Nullable String message, @Nullable Runnable run_confirm) {
        // With no activity nothing is built and both references stay null, so every instance
        // method after this has no visible effect.
        if (activity == null) return;

        try {
            LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The translucent, title-less theme leaves all drawing to the inflated layout.
            dialogThis = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);

            // The layout is inflated without a parent, so its root gets no layout params from the
            // XML. Its size is set explicitly below instead.
            dialogView = layoutInflater.inflate(R.layout.cmn_dialog_message_box, null, false);
            View view_base_box = dialogView.findViewById(R.id.view_base_box);
            nvkScrollView scrollView = (nvkScrollView) dialogView.findViewById(R.id.messagedialog_scroll1);
            TextView title_view = (TextView) dialogView.findViewById(R.id.messagedialog_title);
            title_view.setText(title);

            TextView message_view = (TextView) dialogView.findViewById(R.id.messagedialog_message);
            message_view.setText(message);
            message_view.setMovementMethod(new ScrollingMovementMethod());
            // The divider under the title is hidden when the title is null or empty.
            dialogView.findViewById(R.id.messagedialog_title_divider).setVisibility(Strings.isEmptyOrNull(title) ? View.GONE : View.VISIBLE);
            dialogView.findViewById(R.id.messagedialog_cancel).setOnClickListener(view -> dialogThis.dismiss());
            // Confirm closes the dialog first and then posts run_confirm to the UI thread. A null
            // callback just closes the dialog.
            dialogView.findViewById(R.id.messagedialog_confirm).setOnClickListener(view -> {
                dialogThis.dismiss();

                if (run_confirm != null) Threads.RunOnUI(run_confirm);
            });

            if (!negative_visible) dialogView.findViewById(R.id.messagedialog_cancel).setVisibility(View.GONE);

            // The root fills the screen while the box takes 80% of the smaller screen side, and
            // the message scroll area stops growing at 70%. For example, with a smaller side of
            // 1080 the box is 864 wide and the scroll height is capped at 756.
            Views.SetDimensions(dialogView, Metrics.screenWidth, Metrics.screenHeight);
            Views.SetWidth(view_base_box, Metrics.screenMinDimension * 0.8f);
            scrollView.max_height = (int) (Metrics.screenMinDimension * 0.7f);

            if (global_padding > 0) SetPadding(global_padding);

            dialogThis.setContentView(dialogView);
            // Starts non-cancelable, so the back key does nothing until SetCancelable(true) is
            // called.
            dialogThis.setCancelable(false);

            // The box shows itself on construction, and posting the show lets the constructor be
            // called from any thread.
            Threads.RunOnUI(() -> dialogThis.show());
        } catch (Exception e) {ErrorHandler.PrintError(e);}
    }
    //endregion Constructor

    //region Shows
    public MessageBox Show() {
        // Re-shows a dialog that a button closed. After Dismiss has set dialogThis to null, this
        // does nothing.
        if (dialogThis != null) Threads.RunOnUI(() -> dialogThis.show());

        return this;
    }
    //endregion Shows

    //region Set Views
    public MessageBox SetView(@Nullable View view_to_set) {return SetView(view_to_set, null);}

    // Each call appends another view to the content container rather than replacing earlier ones.
    // Without view_parameters, the container's default layout params are used.
    public MessageBox SetView(@Nullable View view_to_add, @Nullable ViewGroup.LayoutParams view_parameters) {
        if (view_to_add == null) return this;
        if (dialogView == null || dialogView.findViewById(R.id.messagedialog_contentview) == null) return this;

        ViewGroup contentView = (ViewGroup) dialogView.findViewById(R.id.messagedialog_contentview);
        if (contentView != null) {
            Threads.RunOnUI(() -> {
                if (view_parameters != null) contentView.addView(view_to_add, view_parameters);
                else contentView.addView(view_to_add);
            });
        }

        return this;
    }

    // Sets a flag and hides the cancel button. A later SetNegativeButton makes the button visible
    // again.
    public MessageBox HideNegativeButton() {
        negative_visible = false;

        if (dialogView != null) dialogView.findViewById(R.id.messagedialog_cancel).setVisibility(View.GONE);

        return this;
    }

    // Hides the confirm button. A later SetPositiveButton makes it visible again.
    public MessageBox HidePositiveButton() {
        if (dialogView != null) dialogView.findViewById(R.id.messagedialog_confirm).setVisibility(View.GONE);

        return this;
    }
    //endregion Set Views

    //region Set Values
    public MessageBox SetCancelable(boolean cancelable) {
        if (dialogThis != null) dialogThis.setCancelable(cancelable);

        return this;
    }
    //endregion Set Values

    //region Set Buttons
    public MessageBox SetMiddleButton(@NonNull final String callback_title, @Nullable Runnable on_click_callback) {return SetMiddleButton(callback_title, on_click_callback, true);}

    // The middle button appears only through this method. With a null run_click it just closes the
    // dialog whatever dismiss_on_click is. With dismiss_on_click false the dialog stays open while
    // run_click is posted to the UI thread.
    public MessageBox SetMiddleButton(@NonNull final String callback_title, @Nullable final Runnable run_click, final boolean dismiss_on_click) {
        if (dialogView != null) {
            final TextView cmdButton = (TextView) dialogView.findViewById(R.id.messagedialog_button_middle);
            if(cmdButton != null) Threads.RunOnUI(() -> {
                cmdButton.setVisibility(View.VISIBLE);
                cmdButton.setText(callback_title);
                if (run_click != null) {
                    cmdButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (dismiss_on_click) dialogThis.dismiss();

                            Threads.RunOnUI(run_click);
                        }
                    });
                } else cmdButton.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View view) {dialogThis.dismiss();}});
            });
        }

        return this;
    }

    public MessageBox SetNegativeButton(@NonNull final String callback_title, @Nullable Runnable on_click_callback) {return SetNegativeButton(callback_title, on_click_callback, true);}

    // Replaces the default cancel listener set in the constructor. The same rules as the middle
    // button apply to null run_click and to dismiss_on_click.
    public MessageBox SetNegativeButton(@NonNull final String callback_title, @Nullable final Runnable run_click, final boolean dismiss_on_click) {
        if (dialogView != null) {
            final TextView cmdButton = (TextView) dialogView.findViewById(R.id.messagedialog_cancel);
            if(cmdButton != null) Threads.RunOnUI(() -> {
                cmdButton.setVisibility(View.VISIBLE);
                cmdButton.setText(callback_title);
                if (run_click != null) {
                    cmdButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (dismiss_on_click) dialogThis.dismiss();

                            Threads.RunOnUI(run_click);
                        }
                    });
                } else cmdButton.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View view) {dialogThis.dismiss();}});
            });
        }

        return this;
    }

    public MessageBox SetPositiveButton(@NonNull final String callback_title, @Nullable Runnable on_click_callback) {return SetPositiveButton(callback_title, on_click_callback, true);}

    // Replaces the confirm listener set in the constructor, so the constructor's run_confirm no
    // longer runs once this has been applied.
    public MessageBox SetPositiveButton(@NonNull final String callback_title, @Nullable final Runnable run_click, final boolean dismiss_on_click) {
        if (dialogView != null) {
            final TextView cmdButton = (TextView) dialogView.findViewById(R.id.messagedialog_confirm);
            if(cmdButton != null) Threads.RunOnUI(() -> {
                cmdButton.setVisibility(View.VISIBLE);
                cmdButton.setText(callback_title);
                if (run_click != null) {
                    cmdButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (dismiss_on_click) dialogThis.dismiss();

                            Threads.RunOnUI(run_click);
                        }
                    });
                } else cmdButton.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View view) {dialogThis.dismiss();}});
            });
        }

        return this;
    }
    //endregion Set Buttons

    //region Set Text
    public MessageBox SetTitle(final String title) {
        // Unlike the button setters, this changes views directly on the calling thread. A null
        // dialogView after Dismiss is silently ignored.
        try {((TextView) dialogView.findViewById(R.id.messagedialog_title)).setText(title);} catch (Exception ignored) {}
        // Keeps the divider in step with the new title, hiding it for a null or empty title.
        try {dialogView.findViewById(R.id.messagedialog_title_divider).setVisibility(Strings.isEmptyOrNull(title) ? View.GONE : View.VISIBLE);} catch (Exception ignored) {}

        return this;
    }

    public MessageBox SetMessage(final String message) {
        try {((TextView) dialogView.findViewById(R.id.messagedialog_message)).setText(message); } catch (Exception ignored) {}

        return this;
    }

    public MessageBox SetMessageHtml(final String html_message) {
        try {((TextView) dialogView.findViewById(R.id.messagedialog_message)).setText(Strings.Html(html_message)); } catch (Exception ignored) {}

        return this;
    }

    // Applies one size to the title, the message and all three buttons, including hidden ones.
    public MessageBox SetFontSizes(final Metrics.TextSize size) {
        if (dialogView != null) Threads.RunOnUI(() -> {
            TextViewUtils.SetFontSize((TextView) dialogView.findViewById(R.id.messagedialog_title), size);
            TextViewUtils.SetFontSize((TextView) dialogView.findViewById(R.id.messagedialog_message), size);
            TextViewUtils.SetFontSize((TextView) dialogView.findViewById(R.id.messagedialog_cancel), size);
            TextViewUtils.SetFontSize((TextView) dialogView.findViewById(R.id.messagedialog_button_middle), size);
            TextViewUtils.SetFontSize((TextView) dialogView.findViewById(R.id.messagedialog_confirm), size);
        });

        return this;
    }
    //endregion Set Text

    //region Roaming Functions
    public static void SetGlobalPadding(final int padding) {MessageBox.global_padding = padding;}

    // Pads the base box immediately on the calling thread, and errors such as a missing dialogView
    // are ignored.
    public void SetPadding(final int padding) { try {Views.setPadding(dialogView.findViewById(R.id.view_base_box), padding);} catch (Exception ignored) {} }
    //endregion Roaming Functions

    //region Other Functions
    public MessageBox Dismiss() {
        // Closes the dialog and drops both references on the UI thread. After that the object
        // cannot be shown again, so a new MessageBox is needed.
        Threads.RunOnUI(() -> {
            if ((dialogThis != null) && (dialogThis.isShowing())) try {dialogThis.dismiss();} catch (Exception ignored) {}

            dialogThis = null;
            dialogView = null;
        });

        return this;
    }
    //endregion Other Functions
}

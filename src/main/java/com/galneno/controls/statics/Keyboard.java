package com.galneno.controls.statics;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class Keyboard {

    private static InputMethodManager Manager() { return (InputMethodManager) Application.context.getSystemService(Context.INPUT_METHOD_SERVICE); }

    /** Hides the keyboard of the current activity's window. */
    public static void HideKeyboard() {
        Activity activity = Application.current_activity;
        if (activity != null) HideKeyboard(activity.getWindow().getDecorView());
    }

    public static void HideKeyboard(View view) {
        try { Manager().hideSoftInputFromWindow(view.getWindowToken(), 0); }
        catch (Exception e) { ErrorHandler.PrintError(e); }
    }

    /** Shows the keyboard for the focused view of the current activity; flags as in InputMethodManager.showSoftInput. */
    public static void ShowKeyboard(int flags) {
        try {
            View focused = Application.current_activity.getCurrentFocus();
            if (focused != null) Manager().showSoftInput(focused, flags);
        } catch (Exception e) { ErrorHandler.PrintError(e); }
    }
}

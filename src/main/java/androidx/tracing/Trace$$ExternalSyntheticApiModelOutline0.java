/*
 * Static helpers that pass a window-insets listener to a DrawerLayout, or a renderer priority
 * policy to an nvkWebView, unchanged and without keeping state.
 */
package androidx.tracing;

import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import com.galneno.controls.views.nvkWebView;

public final /* synthetic */ class Trace$$ExternalSyntheticApiModelOutline0 {
    /**
     * Both overloads share the name m, so the argument types pick which one runs.
     */
    public static void m(final DrawerLayout drawerLayout, final View.OnApplyWindowInsetsListener onApplyWindowInsetsListener) {
        drawerLayout.setOnApplyWindowInsetsListener(onApplyWindowInsetsListener);
    }

    /**
     * The priority is not range-checked here.
     */
    public static void m(final nvkWebView nvkWebView, final int rendererRequestedPriority, final boolean waivedWhenNotVisible) {
        nvkWebView.setRendererPriorityPolicy(rendererRequestedPriority, waivedWhenNotVisible);
    }
}

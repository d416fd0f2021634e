package com.galneno.controls.objects;

import android.os.Bundle;

/**
 * Base screen: keeps the navigation tags, the breadcrumb entry and the deep links of the screen.
 */
public class Fragment extends androidx.fragment.app.Fragment {
    // Back stack and transaction tag; the breadcrumb link of the screen.
    public String UNIQUE_TAG;
    // Tag the navigator built this screen from.
    public String NAVIGATOR_TAG;
    public String BREADCRUMB_TITLE;
    public String BREADCRUMB_LINK;
    public String DEEP_LINK_SCHEME;
    public String DEEP_LINK_URL;
    public String DEEP_LINK_APP;
    // Set on screens inside another screen (tabs), so they never become the current screen.
    public boolean DONT_UPDATE_CURRENT_FRAGMENT = false;
    public BackStackItem back_stack_item;

    /**
     * Receives the screen's data (may be null) before it is set as the arguments.
     */
    public void SetInitialArguments(Bundle args) {
    }

    /**
     * Called when the screen is left.
     */
    public void OnFinish() {
    }

    /**
     * Stores what the screen needs later and drops its views and data.
     */
    public void StoreAndDestroy() {
    }

    /**
     * Sets the breadcrumb of the screen. A later call updates the same entry, so a title found
     * later also shows in the trail that already holds it.
     */
    public void SetBackstack(String tag, String title, String link, boolean is_root) {
        BREADCRUMB_TITLE = title;
        BREADCRUMB_LINK = link;
        UNIQUE_TAG = link;

        if (back_stack_item == null) {
            back_stack_item = new BackStackItem(tag, title, link, is_root);
        } else {
            back_stack_item.tag = tag;
            back_stack_item.title = title;
            back_stack_item.link = link;
            back_stack_item.is_root = is_root;
        }
    }
}

package com.galneno.controls.objects;

import com.galneno.controls.statics.Strings;

/**
 * One breadcrumb entry: the screen tag, its title and the link that opens it again.
 */
public class BackStackItem {
    public String tag;
    public String title;
    public String link;
    // A root entry starts a new trail.
    public boolean is_root;

    public BackStackItem(String tag, String title, String link, boolean is_root) {
        this.tag = tag;
        this.title = title;
        this.link = link;
        this.is_root = is_root;
    }

    /**
     * Only entries with both a title and a link can be shown and followed.
     */
    public boolean isValid() {
        return !Strings.isEmptyOrNull(title) && !Strings.isEmptyOrNull(link);
    }
}

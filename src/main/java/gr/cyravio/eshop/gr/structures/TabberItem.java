/*
 * Describes one tab by title, link and tag. The fragment and tab view are transient, so they are
 * lost on serialization and must be attached again.
 */
package gr.cyravio.eshop.gr.structures;

import android.widget.TextView;

import com.galneno.controls.objects.Fragment;

import java.io.Serializable;

public class TabberItem implements Serializable
{
    private static final long serialVersionUID = 6149732287554336166L;

    public String title;
    public String link;
    public String tag;
    public transient Fragment fragment;

    public transient TextView viewTab;
}

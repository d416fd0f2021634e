/*
 * Holds one promotional banner's texts, links and display settings, plus a ViewHolder for the
 * views a row binds it to. Its new-badge state compares the banner's version with the last version
 * saved under its id in the accountdata preferences. FixBadge computes showBadge from that
 * comparison, and SaveBadgeVersion records the current version, so the badge stays hidden until a
 * higher version arrives.
 */
package gr.cyravio.eshop.gr.structures;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galneno.controls.statics.Strings;

import java.io.Serializable;
import java.util.ArrayList;

public class Banner implements Serializable {

    private static final long serialVersionUID = -5975764682305753946L;

    public String id, title_image, image, link, item_title, price, price_last_30, promo, old_price, title, type, share_link, button, badge, scale_type;
    /**
     * Packed ARGB ints: color defaults to opaque black and back_color to opaque white.
     */
    public int color = 0xFF000000, back_color = 0xFFFFFFFF;
    public int image_resource;
    public boolean position_bottom, showBadge;
    public float image_width = .5f, title_width = .6f;
    /**
     * Label/action pairs in the shape Link.GetMultilinks returns: index 0 is the label, which may
     * be null, and index 1 is the action.
     */
    public ArrayList<String[]> multi_links;
    /**
     * Compared with the stored seen version; zero or less turns the badge off.
     */
    public long version;

    public static class ViewHolder {
        public ImageView viewImage;
        public TextView viewText;
        public View viewTextsContainer;
        public View viewWishlist;
        public View viewShare;
        public TextView viewPrice;
        public TextView viewPriceOld;
        public TextView viewPromo;
        public TextView viewItemTitle;
        public TextView viewButton;
        public ImageView viewBadge;
    }

    /**
     * Only null counts as absent, so an empty string in any of these fields still produces a
     * footer.
     */
    public boolean hasFooter() {
        return title != null || old_price != null || price != null || button != null;
    }

    /**
     * Example: version 3 with 2 stored under the id shows the badge, and with 3 stored it is
     * hidden. With nothing stored, the default 0 shows the badge for any positive version; a
     * missing id or a version of 0 or less hides it.
     */
    public void FixBadge() {
        if (id != null && version > 0) {
            SharedPreferences sp = ApplicationClass.context.getSharedPreferences("accountdata", Context.MODE_PRIVATE);
            long current = sp.getLong(id, 0);
            showBadge = current < version;
        } else {
            showBadge = false;
        }
    }

    public void SaveBadgeVersion() {
        if (id != null && version > 0) {
            SharedPreferences sp = ApplicationClass.context.getSharedPreferences("accountdata", Context.MODE_PRIVATE);
            // commit writes synchronously before the in-memory flag is cleared; nothing is saved
            // when id is null or version is not positive.
            sp.edit().putLong(id, version).commit();
            showBadge = false;
        }
    }

    /**
     * Maps scale_type names to ImageView scale types; any value not listed falls back to
     * CENTER_CROP, the same result as center_crop.
     */
    public ImageView.ScaleType GetScaleType() {
        if (Strings.IsEqual(scale_type, "matrix")) return ImageView.ScaleType.MATRIX;
        if (Strings.IsEqual(scale_type, "fit_xy")) return ImageView.ScaleType.FIT_XY;
        if (Strings.IsEqual(scale_type, "fit_start")) return ImageView.ScaleType.FIT_START;
        if (Strings.IsEqual(scale_type, "fit_center")) return ImageView.ScaleType.FIT_CENTER;
        if (Strings.IsEqual(scale_type, "fit_end")) return ImageView.ScaleType.FIT_END;
        if (Strings.IsEqual(scale_type, "center")) return ImageView.ScaleType.CENTER;
        if (Strings.IsEqual(scale_type, "center_crop")) return ImageView.ScaleType.CENTER_CROP;
        if (Strings.IsEqual(scale_type, "center_inside")) return ImageView.ScaleType.CENTER_INSIDE;
        return ImageView.ScaleType.CENTER_CROP;
    }
}

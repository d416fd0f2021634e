/*
 * Shows where the current fragment sits in the navigator's back stack, as a scrollable row of
 * titles separated by arrow icons, running from the nearest root entry on the left to the current
 * entry on the right. Initialize runs when the view is inflated with attributes. It either hides
 * the view or builds a horizontal container and collects the back stack entries above the current
 * one, down to the nearest root. Redraw finds the breadcrumb inside a fragment and calls
 * FillContents, which rebuilds the row on the UI thread from those saved entries. Tapping an
 * earlier title opens the link stored on it, and ForceDestroy on detach drops the container.
 */
package gr.cyravio.eshop.gr.views;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galneno.controls.interfaces.CommonViewInterface;
import com.galneno.controls.objects.BackStackItem;
import com.galneno.controls.objects.Fragment;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Media;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.statics.Views;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.fragments.ListFragment;
import gr.cyravio.eshop.gr.fragments.PreferencesFragment;
import gr.cyravio.eshop.gr.fragments.StockhouseListFragment;
import gr.cyravio.eshop.gr.fragments.TabberFragment;
import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.statics.FragmentNavigator;
import gr.cyravio.eshop.gr.statics.UrlParser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BreadcrumbView extends HorizontalScrollView implements CommonViewInterface {

    /**
     * Static, so this text and max_width are shared by every breadcrumb and are overwritten from
     * resources each time one initializes.
     */
    private static String ellipsis = "...";

    private WeakReference<Context> context;
    private LinearLayout viewTabsContainer;

    /**
     * The on-screen fragment's entry; it is drawn first, in selectedColor, and gets no click
     * listener.
     */
    private BackStackItem this_entry;
    /**
     * Ancestor entries ordered from the top of the back stack downward; Initialize fills the list
     * once and every FillContents reuses it.
     */
    private final ArrayList<BackStackItem> path_entries;
    public int selectedColor = Color.parseColor("#000000");
    public int unselectedColor = Color.parseColor("#777777");

    private static int max_width = 100;

    public BreadcrumbView(Context context) {
        super(context, null);
        path_entries = new ArrayList<>();
    }

    /**
     * Only this constructor runs Initialize; after the other two, viewTabsContainer stays null and
     * FillContents returns without drawing.
     */
    public BreadcrumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        path_entries = new ArrayList<>();
        Initialize(context);
    }

    public BreadcrumbView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        path_entries = new ArrayList<>();
    }

    private void Initialize(Context context) {
        try {
            this.context = new WeakReference<>(context);

            // A TabberFragment on screen hides the breadcrumb before the preference is read.
            if (FragmentNavigator.currentFragment != null && FragmentNavigator.currentFragment.getClass().equals(TabberFragment.class)) {
                setVisibility(GONE);
            } else {
                if (PreferencesFragment.SHOW_BREADCRUMBS && !Views.isInSubfragment(this)) {
                    max_width = (int) getResources().getDimension(R.dimen.breadcrumb_max_width);
                    ellipsis = context.getString(R.string.symbol_ellipsis);

                    removeAllViews();

                    viewTabsContainer = new LinearLayout(context);
                    viewTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
                    viewTabsContainer.setGravity(Gravity.CENTER);
                    addView(viewTabsContainer, Views.newLayoutParams_Wrap_Wrap());

                    this_entry = FragmentNavigator.currentFragment.back_stack_item;
                    path_entries.clear();
                    // Example: with back stack [A root, B, C, D] and D current, path_entries
                    // becomes [C, B, A] and the walk stops at A; when the current entry is itself
                    // a root, the list stays empty.
                    if (!this_entry.is_root) {
                        // Walk the back stack from the top down to the nearest root entry
                        for (int i = FragmentNavigator.backstack_items.size() - 1; i >= 0; i--) {
                            BackStackItem item = FragmentNavigator.backstack_items.get(i);
                            if (!item.equals(FragmentNavigator.currentFragment.back_stack_item))
                                path_entries.add(item);
                            if (item.is_root)
                                break;
                        }
                    }
                } else {
                    setVisibility(GONE);
                    // For list fragments the parent container is hidden as well, once the
                    // inflated view has been attached to it.
                    if (FragmentNavigator.currentFragment instanceof ListFragment || FragmentNavigator.currentFragment instanceof StockhouseListFragment)
                        post(() -> ((View) getParent()).setVisibility(View.GONE));
                }
            }
        } catch (Exception err) {
            ErrorHandler.PrintError(err);
        }
    }

    private void FillContents(Fragment fragment) {
        if (fragment == null) return;
        if (fragment instanceof TabberFragment) return;
        if (!PreferencesFragment.SHOW_BREADCRUMBS) return;
        // The container check is repeated inside the posted block because ForceDestroy can null
        // the container between posting and running.
        Threads.RunOnUI(() -> {
            if (viewTabsContainer == null || Views.isInSubfragment(BreadcrumbView.this)) return;
            try {
                viewTabsContainer.removeAllViews();
                // Each entry and arrow is inserted at index 0, so later items land on the left:
                // for [C, B, A] the row reads A > B > C > D, with current entry D rightmost.
                AddEntry(this_entry);
                if (!this_entry.is_root) {
                    for(BackStackItem item: path_entries) {
                        // An invalid entry is skipped together with its arrow.
                        if (!item.isValid()) continue;

                        ImageView imageView = new ImageView(context.get());
                        viewTabsContainer.addView(imageView, 0, Views.newLayoutParams(DataManager.CLICKABLE_SIZE, DataManager.CLICKABLE_SIZE));
                        imageView.setImageResource(R.drawable.arrow_right_icon);
                        imageView.setPadding(Metrics.DIPS_04, Metrics.DIPS_08, Metrics.DIPS_04, Metrics.DIPS_08);

                        AddEntry(item);
                    }
                }
                // Scrolls to the end so the current entry stays visible when the trail is wider
                // than the view.
                Views.ScrollToRight(BreadcrumbView.this);
            } catch (Exception err) {
                ErrorHandler.PrintError(err);
            }
        });
    }

    /**
     * Inserts one title at the left end of the row; an empty or null title adds nothing, so a path
     * entry without a title leaves only its arrow.
     */
    private void AddEntry(BackStackItem entry) {
        try {
            if (!Strings.isEmptyOrNull(entry.title)) {
                // Product titles get an ellipsis and are capped to max_width
                boolean shorten = Strings.NullToEmpty(entry.tag).equals("product");

                TextView textView = new TextView(context.get());
                viewTabsContainer.addView(textView, 0, Views.newLayoutParams_Wrap_Wrap());
                // The ellipsis is appended unless the title already equals the ellipsis text.
                textView.setText(Html.fromHtml(Strings.AddSpaceAfterMarks(entry.title)) + (shorten && !entry.title.equals(ellipsis) ? ellipsis : ""));
                textView.setLines(1);
                textView.setSingleLine(true);
                textView.setMaxLines(1);
                // A child count of 1 means this title is the first view added in this fill, which
                // is the current entry's; later titles get unselectedColor and, by the next check,
                // the click listener.
                textView.setTextColor(viewTabsContainer.getChildCount() == 1 ? selectedColor : unselectedColor);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DataManager.TEXT_SIZE_MEDIUM);
                textView.setPadding(Metrics.DIPS_04, Metrics.DIPS_08, Metrics.DIPS_04, Metrics.DIPS_08);
                // The link rides on the view's tag so the single static listener can read it back.
                textView.setTag(R.string.tag_structure, entry.link);
                if (viewTabsContainer.getChildCount() > 1) textView.setOnClickListener(ocl_entry);
                if (shorten) {
                    Views.Measure_WrapWrap(textView);
                    // Measured at wrap-content first, so only product titles wider than max_width
                    // are narrowed to it.
                    if (textView.getMeasuredWidth() > max_width)
                        Views.SetWidth(textView, max_width);
                }
            }
        } catch (Exception err) {
            ErrorHandler.PrintError(err);
        }
    }

    /**
     * One listener shared by every breadcrumb; a view whose tag link is empty or missing is
     * ignored, otherwise the click is shown and the link goes to UrlParser.ParseLink.
     */
    private static final View.OnClickListener ocl_entry = (clickedView) -> {
        try {
            if (clickedView != null) {
                String url = (String) clickedView.getTag(R.string.tag_structure);
                if (!Strings.isEmptyOrNull(url)) {
                    Media.visualizeClickEvent(clickedView);
                    UrlParser.ParseLink(url);
                }
            }
        } catch (Exception err) {
            ErrorHandler.PrintError(err);
        }
    };

    public void DisableUserScroll() {
        // Returning true only for ACTION_MOVE consumes drag moves, so the user cannot scroll the
        // trail by hand; other events pass through.
        setOnTouchListener((touchedView, event) -> event.getAction() == MotionEvent.ACTION_MOVE);
    }

    public void EnableUserScroll() {
        // Removing the listener hands touch handling back to the scroll view.
        setOnTouchListener(null);
    }

    /**
     * Does nothing when the fragment, its view or a breadcrumb with id fragment_breadcrumb is
     * missing, and swallows any exception silently.
     */
    public static void Redraw(Fragment fragment) {
        try {
            if (fragment == null) return;
            View view = fragment.getView();
            if (view == null) return;
            BreadcrumbView breadcrumbView = view.findViewById(R.id.fragment_breadcrumb);
            if (breadcrumbView == null) return;
            // The navigator rebuilds its back stack before the fill, but the entries drawn are
            // still the ones Initialize collected.
            FragmentNavigator.BuildBackStack();
            breadcrumbView.FillContents(fragment);
        } catch (Exception ignore) {}
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // With the container nulled, later Redraw and FillContents calls return without drawing.
        ForceDestroy();
    }

    @Override
    public void ForceDestroy() {
        if (context != null) context.clear();
        context = null;
        viewTabsContainer = null;
        try {
            removeAllViews();
        } catch (Exception ignore) {}
    }
}

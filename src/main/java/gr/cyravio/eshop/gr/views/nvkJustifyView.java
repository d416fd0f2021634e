/*
 * Lays out registered child views in a vertical stack of horizontal rows, where each row holds up
 * to a column count of cells that share its width through weight 1. AddView records each view with
 * its size, visibility and full-row flags and detaches it from any old parent, but nothing is
 * shown until a redraw. Redraw posts a step that picks the column count by one of three methods
 * and then posts the layout pass. That pass removes all rows and rebuilds them from the registry,
 * padding short rows with thin blank cells. The pass holds the runnable's monitor and ends with
 * notify, which StopRedraw waits for when called off the UI thread.
 */
package gr.cyravio.eshop.gr.views;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galneno.controls.interfaces.CommonViewInterface;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.statics.Views;

import gr.cyravio.eshop.gr.R;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

@SuppressWarnings({"deprecation"})
public class nvkJustifyView extends LinearLayout implements CommonViewInterface {
	// Registry record for one child: the width and height given to its row layout params, whether
	// the pass includes it, and whether it takes a row of its own.
	public class ViewAndWidth {
		public View view;
		public int width;
		public int height;
		public boolean visible;
		public boolean full_row;

		public ViewAndWidth(View view, int width, int height, boolean visible, boolean full_row) {
			this.view = view;
			this.width = width;
			this.height = height;
			this.visible = visible;
			this.full_row = full_row;
		}
	}

	public ArrayList<ViewAndWidth> views;
	// Rating image views with id grid_item_product_rating, collected from inside views as they are
	// registered.
	public ArrayList<ImageView> viewRatings;
	public boolean redraw_asynchronous = false;

	private Context context;
	// 0 (the default) uses setColumnsAsUsual, 1 the four fixed counts from setColumns, and 2 the
	// width map from setColumnsByScreenWidth.
	private int columnsMeasureMethod;
	private int columnsMP, columnsML, columnsTP, columnsTL;
    private Map<Integer, Integer> columnsByWidth;
	// Kept in pixels, because getColumns compares it with the width map's keys.
	private int screenWidth;
	// Count used by the layout pass; it stays 0 until getColumns first runs.
	private int columns;
	private boolean isPortrait;
	public boolean keep_contents;
	// Top margin applied to the first row only.
	public int firstTopPadding;
	private RedrawThread redraw_thread = new RedrawThread();
	public boolean redrawing;
	private boolean stop_redraw;

	public nvkJustifyView(Context context) {
		super(context, null);
		Initialize(context);
	}

	public nvkJustifyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Initialize(context);
	}

	public nvkJustifyView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Initialize(context);
	}

	private void Initialize(Context context) {
		try {
			this.context = context;
			setOrientation(LinearLayout.VERTICAL);
			removeAllViews();
			views = new ArrayList<>();

			Configuration conf = this.getResources().getConfiguration();
			// A square screen counts as landscape, since the test is strictly width less than
			// height.
			isPortrait = conf.screenWidthDp < conf.screenHeightDp;
			screenWidth = Metrics.ConvertDipToPixels(conf.screenWidthDp);
			// Turns off layout animations, so rows removed and re-added in each pass change at
			// once.
			setLayoutTransition(null);
		} catch (Exception err) {
			ErrorHandler.PrintError(err);
		}
	}

	// The first count is used in portrait and the second in landscape when Metrics.isTablet is
	// false, the third and fourth likewise when it is true; any width map is dropped.
	public nvkJustifyView setColumns(int mp, int ml, int tp, int tl) {
		try {
			columnsMP = mp;
			columnsML = ml;
			columnsTP = tp;
			columnsTL = tl;
            columnsByWidth = null;
			columnsMeasureMethod = 1;
		} catch (Exception err) {
			ErrorHandler.PrintError(err);
		}
		return this;
	}

    public nvkJustifyView setColumnsByScreenWidth(Map<Integer, Integer> columnsMap) {
        this.columnsByWidth = columnsMap;
        columnsMeasureMethod = 2;
        return this;
    }

    // Reads the refreshed Metrics, not this view's own fields: portrait gives 2 only on a tablet
    // at least 800 dp wide, landscape gives 1 up to 800 dp, 2 up to 1024 dp and 3 above.
    public nvkJustifyView setColumnsAsUsual() {
		try {
			Metrics.getDisplayMetrics();
			if (Metrics.isPortrait) columns = !Metrics.isTablet || Metrics.screenWidthDp < 800 ? 1 : 2;
			else columns = Metrics.screenWidthDp <= 800 ? 1 : Metrics.screenWidthDp <= 1024 ? 2 : 3;
			columnsMeasureMethod = 0;
		} catch (Exception err) {
			ErrorHandler.PrintError(err);
		}
		return this;
	}

	// Changes only the first view whose id equals resId and posts a redraw only then; GONE removes
	// it from the rows, while INVISIBLE keeps it as an empty cell.
	public boolean setViewVisibility(int resId, int visibility) {
		try {
			if (views == null || views.size() == 0) return false;
			for (int i = 0; i < views.size(); i++) {
				if (views.get(i).view.getId() == resId) {
					views.get(i).visible = visibility != View.GONE;
					views.get(i).view.setVisibility(visibility);
					Redraw();
					return true;
				}
			}
			return false;
		} catch (Exception err) {
			ErrorHandler.PrintError(err);
			return false;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration conf) {
		super.onConfigurationChanged(conf);
		// Orientation and pixel width are refreshed before the posted step recomputes the column
		// count.
		isPortrait = conf.screenWidthDp < conf.screenHeightDp;
		screenWidth = Metrics.ConvertDipToPixels(conf.screenWidthDp);
		Redraw();
	}

	public nvkJustifyView AddView(View view) {
		return AddView(view, 0);
	}

	public nvkJustifyView AddView(View view, int width) {
		return AddView(view, width, 0, true, false);
	}

	public nvkJustifyView AddView(View view, int width, boolean visible) {
		return AddView(view, width, 0, visible, false);
	}

	public nvkJustifyView AddView(View view, int width, int height) {
		return AddView(view, width, height, true, false);
	}

	public nvkJustifyView AddView(View view, int width, int height, boolean visible) {
		return AddView(view, width, height, visible, false);
	}

	// Registers a view without redrawing, so Redraw or ForceRedraw must follow; width 0 becomes
	// MATCH_PARENT and height 0 WRAP_CONTENT, and a null view is ignored.
	public nvkJustifyView AddView(View view, int width, int height, boolean visible, boolean full_row) {
		if (view != null) {
			int visibility = (visible ? View.VISIBLE : View.GONE);
			try {
				view.setVisibility(visibility);
				if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
				views.add(new ViewAndWidth(view, width == 0 ? ViewGroup.LayoutParams.MATCH_PARENT : width, height == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : height, visible, full_row));
				ImageView viewRating = (ImageView) view.findViewById(R.id.grid_item_product_rating);
				if (viewRating != null) {
					if (viewRatings == null) viewRatings = new ArrayList<>();
					viewRatings.add(viewRating);
				}
			} catch (Exception err) {
				ErrorHandler.PrintError(err);
			}
		}
		return this;
	}

	public int getColumns() {
		try {
			// Reset first so the fallback to 1 also covers a method that yields nothing, such as
			// zeros passed to setColumns.
			columns = 0;
			if (columnsMeasureMethod == 0) {
				setColumnsAsUsual();
			} else if (columnsMeasureMethod == 1) {
				columns = isPortrait ?
						Metrics.isTablet ? columnsTP : columnsMP :
						Metrics.isTablet ? columnsTL : columnsML;
			} else if (columnsMeasureMethod == 2 && columnsByWidth != null && columnsByWidth.size() > 0) {
				// Use the smallest width threshold that still covers the screen width
				for (Map.Entry<Integer, Integer> entry : new TreeMap<>(columnsByWidth).entrySet()) {
					// Example: with keys 600, 1200 and 2000 mapped to 1, 2 and 3, a 1080 px screen
					// stops at 1200 and gets 2 columns; a screen wider than 2000 px matches no key
					// and falls back to 1.
					if (screenWidth <= entry.getKey()) {
						columns = entry.getValue();
						break;
					}
				}
			}
			if (columns == 0) columns = 1;
		} catch (Exception err) {
			ErrorHandler.PrintError(err);
		}
		return columns;
	}

	// Runs on the UI thread through post, so StopRedraw returns at once; the count is refreshed
	// and the pass is queued behind this step.
	private final Runnable run_redraw_process = () -> {
		try {
			redraw_thread.StopRedraw();
			getColumns();
			redraw_thread.Start();
		} catch (Exception err) {
			ErrorHandler.PrintError(err);
		}
	};

	private class RedrawThread {
		/**
		 * Cancel flag checked between steps of the pass; each pass clears it when it starts.
		 */
		private boolean stop_redraw;

		public void Start() {
			// Set before the pass is queued, so a StopRedraw from another thread already waits for
			// it.
			redrawing = true;
			post(runnable);
		}

		/**
		 * Sets the cancel flag, then waits on the runnable's monitor until a pass ends with
		 * notify. It waits only while redrawing is true, and never on the UI thread, which alone
		 * runs the posted pass: there the queued pass runs first and the next one redraws again.
		 */
		public void StopRedraw() {
			if (redrawing && !Threads.isMainThread()) {
				synchronized (runnable) {
					stop_redraw = true;
					try {
						runnable.wait();
					} catch (Exception err) {
						ErrorHandler.PrintError(err);
					}
				}
			}
		}

        /**
         * Catching every Exception inside the monitor means redrawing is cleared and notify runs
         * even when the pass fails or is cancelled.
         */
        private final Runnable runnable = new Runnable() {
            public void run() {
                synchronized (this) {
                    redrawing = true;
                    stop_redraw = false;
                    Exception exCancel = new Exception("Process cancelled");
                    Threads.PrepareLooper();
                    try {
                        if (stop_redraw) throw exCancel;
                        removeAllViews();
                        LinearLayout hRow = null;
                        View tempView;
                        LinearLayout.LayoutParams lp;
                        // Cells in the current row, counting the view being placed.
                        int j = 0;
                        ViewAndWidth wData;
                        for (ViewAndWidth viewAndWidth : views) {
                            if (stop_redraw) throw exCancel;
                            wData = viewAndWidth;
                            if (wData != null && wData.visible) {
                                View view = wData.view;
                                int w = wData.width;
                                int h = wData.height;
                                if (view != null && view.getVisibility() != View.GONE) {
                                    j += 1;
                                    // Example: with 3 columns the fourth shown view makes j 4,
                                    // which opens a new row and resets j to 1.
                                    if (hRow == null || j > columns) {
                                        boolean firstRow = hRow == null;
                                        if (hRow != null) j = 1;
                                        hRow = new LinearLayout(context);
                                        hRow.setOrientation(LinearLayout.HORIZONTAL);
                                        addView(hRow, Views.newLayoutParams_Match_Wrap());
                                        if (firstRow) Views.setMargin(hRow, 0, firstTopPadding, 0, 0);
                                    } else if (wData.full_row) {
                                        // Pad the current row with empty cells before starting a full-width row
                                        if (j > 1 && j <= columns) {
                                            // Example: with 3 columns and one view already in the
                                            // row, a full-row view makes j 2, so blanks go in at i
                                            // 2 and 3 and the row keeps three equal cells.
                                            for (int i = j; i <= columns; i++) {
                                                if (stop_redraw) throw exCancel;
                                                tempView = new View(nvkJustifyView.this.context);
                                                hRow.addView(tempView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Metrics.DIPS_03));
                                                lp = (LinearLayout.LayoutParams) tempView.getLayoutParams();
                                                lp.weight = 1;
                                                tempView.requestLayout();
                                            }
                                        }
                                        // The full-row view then gets a fresh row, without the
                                        // first-row margin.
                                        if (hRow != null) j = 1;
                                        hRow = new LinearLayout(context);
                                        hRow.setOrientation(LinearLayout.HORIZONTAL);
                                        addView(hRow, Views.newLayoutParams_Match_Wrap());
                                    }
                                    // Views still sit in rows from the previous pass, which
                                    // removeAllViews detached from this layout but did not empty;
                                    // a view must leave its old parent before a new row can take
                                    // it, and clearing the transition stops the removal from being
                                    // animated.
                                    if (view.getParent() != null) {
                                        ((ViewGroup) view.getParent()).setLayoutTransition(null);
                                        ((ViewGroup) view.getParent()).removeView(view);
                                    }
                                    if (stop_redraw) throw exCancel;
                                    hRow.addView(view, new LinearLayout.LayoutParams(w, h));
                                    lp = (LinearLayout.LayoutParams) view.getLayoutParams();
                                    lp.weight = 1;
                                    view.requestLayout();
                                    // Marks the row as full so the next view opens a new one.
                                    if (wData.full_row) j = columns;
                                }
                            }
                        }
                        if (stop_redraw) throw exCancel;
                        // Fill the last row with empty cells so items keep equal widths
                        if (hRow != null) {
                            // Example: with 3 columns and one view in the last row, j goes from 1
                            // to 2 and two blanks are added; after a full-row view j is already 3,
                            // so none are.
                            j += 1;
                            while (j <= columns) {
                                if (stop_redraw) throw exCancel;
                                tempView = new View(nvkJustifyView.this.context);
                                hRow.addView(tempView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Metrics.DIPS_03));
                                lp = (LinearLayout.LayoutParams) tempView.getLayoutParams();
                                lp.weight = 1;
                                tempView.requestLayout();
                                j += 1;
                            }
                        }
                    } catch (Exception err) {
                        // The cancel exception is matched by identity and only logged; other
                        // errors go to ErrorHandler.
                        if (err.equals(exCancel)) Log.e("Redraw", err.getMessage());
                        else ErrorHandler.PrintError(err);
                    }
                    redrawing = false;
                    notify();
                }
            }
        };
    }

	// Each call posts one recompute-and-pass sequence on the UI thread.
	public nvkJustifyView Redraw() {
		post(run_redraw_process);
		return this;
	}

	// Skips the column recomputation and uses the count from the last getColumns call; on the UI
	// thread the pass runs at once, and elsewhere it is posted.
	public nvkJustifyView ForceRedraw() {
		if (redraw_thread == null) {
			return Redraw();
		} else if (Threads.isMainThread()) {
			redraw_thread.runnable.run();
		} else {
			post(redraw_thread.runnable);
		}
		return this;
	}

	// Changes the flag and the view's visibility, and the layout stays as it is until the next redraw.
	public boolean SetVisibleByView(View view, boolean visible) {
		// Matches on the view object itself rather than its id, stopping at the first match.
		if (view == null || views == null) return false;
		for (ViewAndWidth viewAW : views) {
			if (viewAW == null || viewAW.view == null) continue;
			if (viewAW.view.equals(view)) {
				viewAW.visible = visible;
				viewAW.view.setVisibility(visible ? View.VISIBLE : View.GONE);
				return true;
			}
		}
		return false;
	}

	// Empties the registry but leaves the current rows on screen until the next pass removes them.
	public void ClearContents() {
		try {
			views.clear();
		} catch (Exception ignored) {}
	}

	public void ClearViews() {
		try {
			removeAllViews();
		} catch (Exception ignored) {}
		ClearContents();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// With keep_contents set, the registry survives detach, so the same views can be laid out
		// again after reattaching.
		if (keep_contents) return;
		ForceDestroy();
	}

	@Override
	public void ForceDestroy() {
		if (views != null) views.clear();
		if (this.viewRatings != null) this.viewRatings.clear();
		// The width map is the caller's own object, so clearing it here empties it for the caller
		// too.
		if (this.columnsByWidth != null) this.columnsByWidth.clear();
		viewRatings = null;
		views = null;
		context = null;
        columnsByWidth = null;
		try {
			removeAllViews();
		} catch (Exception ignored) {}
	}
}

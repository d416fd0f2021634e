/*
 * Runs a multi-step product picker. On creation it loads a list of wizards, either from a cached
 * XML file or from a remote request, and shows them as icons and as a catalogue list. Once a
 * wizard is picked, it builds one header row per step. Each request runs on a background thread
 * inside a QueryTask, which posts its result back to viewBase through run_result_wizards or
 * run_result_step. Intermediate steps show tappable product labels that request the next step. The
 * last step fills the shared product grid; printer wizards use checkboxes there and a footer
 * basket button. selected_wizard, selected_step and wizards are read and written by both the
 * background task and the UI listeners, and CreateRequest flags the previous task as cancelled
 * before starting a new one.
 */
package gr.cyravio.eshop.gr.fragments;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.galneno.controls.objects.ImageDownloader;
import com.galneno.controls.objects.ImageDownloaderSimple;
import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.Animations;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Keyboard;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.statics.Views;
import com.galneno.controls.views.nvkHorizontalScrollView;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.dialogs.BasketDialog;
import gr.cyravio.eshop.gr.dialogs.LoadingDialog;
import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.statics.FragmentNavigator;
import gr.cyravio.eshop.gr.statics.GAnalytics;
import gr.cyravio.eshop.gr.statics.RemoteFiles;
import gr.cyravio.eshop.gr.statics.UrlParser;
import gr.cyravio.eshop.gr.structures.ApplicationClass;
import gr.cyravio.eshop.gr.structures.Product;
import gr.cyravio.eshop.gr.structures.appFragment;
import gr.cyravio.eshop.gr.views.nvkJustifyView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Lifecycle order: SetInitialArguments may seed a placeholder wizard id and step index before any
 * view exists. onCreateView inflates the layout once, binds the views and starts the wizard load
 * (step -1). OnFinish drops the references.
 */
@SuppressWarnings ("FieldCanBeLocal")
public class WizardsFragment extends appFragment
{
	//Constants
	private static final String TAG_CATEGORY_HEADER = "header";
	// Used both as the bundle key read in SetInitialArguments and as the request parameter key
	// sent to the server, so the two must stay the same.
	public static final String PARAM_ID = "id";
	// The bundle value is passed to Integer.parseInt, so a non-numeric step argument throws out of
	// SetInitialArguments instead of being ignored.
	public static final String PARAM_STEP = "step";

	//Real objects
	private View viewBase;
	// Its child at index 0 becomes the icon row, added on the first wizard result;
	// AnimateWizardSelector reads that child to find icon positions.
	private LinearLayout viewWizards;
	// Holds the current viewStepsContainer; run_result_wizards empties it and re-adds the
	// container built by the latest RequestWizards.
	private LinearLayout viewSteps;
	// Shared grid that only the last step fills; intermediate steps use the per-step list inside
	// each step row instead.
	private nvkJustifyView viewProducts;
	private View viewFooter;
	// Highlight moved by changing its left margin so it sits under the chosen wizard icon; its
	// width is kept equal to icon_size.
	private View viewSelectedWizard;
	// One search bar, inflated lazily and moved into whichever step is current; its tag_structure
	// tag names the step it filters.
	private View view_header_search;
	// Spacer below the content, grown while the search is open so the step row can scroll to the
	// top; FixStepsHeader resets it to zero.
	private View view_empty_footer;

	//Data
	private ArrayList<Wizard> wizards;
	// May first be a placeholder holding only the id from the arguments; RequestWizards replaces
	// it with the parsed Wizard whose id matches.
	private Wizard selected_wizard;
	// May be a placeholder with only an index; FixStepsHeader swaps it for the real step object
	// with the same index, which has a view and products.
	private WizardStep selected_step;

	//Async
	private QueryTask queryTask;

	//Incoming arguments
	private Map<String, String> DATA_EXTRA = new HashMap<>();
	private String DATA_EXTRA_STRING;

	//Caching variables
	private int icon_size;

	// Releases view and data references so the fragment holds nothing after finishing. A later
	// background post to viewBase then fails inside its own try and is ignored.
	@Override
	public void OnFinish()
	{
		super.OnFinish();

		// Views
		viewBase = null;
		viewFooter = null;
		viewSelectedWizard = null;
		viewSteps = null;

		// Any failure in ForceDestroy is swallowed so the remaining fields below are still
		// cleared.
		try
		{
			if ( viewProducts != null )
			{
				viewProducts.ForceDestroy();
			}
		}
		catch ( Exception e )
		{
			// Nothing
		}

		viewProducts = null;
		viewWizards = null;
		view_header_search = null;
		view_empty_footer = null;

		// Data
		wizards = null;
		selected_wizard = null;
		selected_step = null;

		// Async
		queryTask = null;
	}
	
	// Only fills values that are not yet set, so arguments delivered again do not overwrite a
	// wizard or step already chosen in the UI. Example: a bundle with id "3" and step "2" yields a
	// placeholder wizard with id "3" and a step with index 2 and an empty title. All other bundle
	// keys go into DATA_EXTRA, excluding id and step, and later become extra request parameters.
	@Override
	public void SetInitialArguments(Bundle arguments)
	{
		//ID
		if ( selected_wizard == null || selected_wizard.id == null )
		{
			if ( arguments != null && arguments.containsKey( PARAM_ID ) )
			{
				if ( selected_wizard == null )
				{
					selected_wizard = new Wizard();
				}

				// An id key with a null value becomes an empty string, which every later
				// isEmptyOrNull check treats as no wizard selected.
				selected_wizard.id = Strings.NullToEmpty( arguments.getString( PARAM_ID ) );
			}
		}

		//STEP
		if ( selected_step == null )
		{
			if ( arguments != null && arguments.containsKey( PARAM_STEP ) )
			{
				// Only the index is known here; the title and view come from the parsed wizard
				// when FixStepsHeader replaces this object.
				selected_step = new WizardStep( Integer.parseInt( arguments.getString( PARAM_STEP ) ), "" );
			}
		}

		//EXTRA
		DATA_EXTRA_STRING = DataManager.HandleFragmentBundles( arguments, DATA_EXTRA, new String[] {PARAM_ID, PARAM_STEP} );

		//BACK-STACK
		SetBackstack( "wizards", Strings.getString( R.string.wizards_fragment_title ), "eshopgr://wizards", false );
	}

	// icon_size is cached once. It is the size of each wizard icon, the width of the selector, and
	// the per-position step of the selector's left margin.
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Other   
		icon_size = (int) getResources().getDimension( R.dimen.wizards_icon_size );
	}

	// When the fragment's view is recreated, the existing viewBase is returned as is and no new
	// request is made, so earlier selections and loaded rows survive.
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		if ( viewBase == null )
		{
			// Base
			viewBase = inflater.inflate(R.layout.fragment_wizards, container, false);

			// Views
			ManageViews();

			// Load wizards
			CreateRequest( -1 );
		}

		return viewBase;
	}

	// Re-applies the orientation layout and the visibility of the list, header and step area each
	// time the fragment comes back to the foreground.
	@Override
	public void onResume()
	{
		super.onResume();

		// Fix views for the current orientation
		FixViews( Metrics.isPortrait );
	}

	// Must run after inflation and before CreateRequest, because the QueryTask result runnables
	// use the fields bound here.
	private void ManageViews()
	{
		try
		{
			// Views
			viewWizards = viewBase.findViewById( R.id.wizards_scroll );
			viewSteps = viewBase.findViewById( R.id.wizards_steps_container );
			viewProducts = viewBase.findViewById( R.id.wizards_product_list );
			viewFooter = viewBase.findViewById( R.id.wizards_footer );
			viewSelectedWizard = viewBase.findViewById( R.id.wizards_selected_wizard );
			view_empty_footer = viewBase.findViewById( R.id.wizards_empty_footer );

			nvkHorizontalScrollView header_scroll = viewBase.findViewById( R.id.wizards_header_scroll );
			header_scroll.keep_contents = true;

			viewProducts.keep_contents = true;

			// Add to basket
			viewBase.findViewById( R.id.wizards_add_to_basket ).setOnClickListener( v ->
			{
				// Acts only on the last step. It adds every checked product with quantity 1, then
				// sends a cart event for all of the step's products, checked or not. If at least
				// one product was added it opens the checkout fragment; otherwise it shows a
				// toast. When the step has no products, nothing happens.
				try
				{
					if ( selected_wizard != null && selected_step != null && selected_step.is_last )
					{
						if ( selected_step.products.size() != 0 )
						{
							boolean is_one = false;
							for ( Product product : selected_step.products )
							{
								if ( product.is_checked )
								{
									DataManager.AddToBasket( product, 1, false );
									is_one = true;
								}
							}

							// Analytics
							GAnalytics.SendCartEvent( ApplicationClass.context, selected_step.products, true );

							// Go to basket
							if ( is_one )
							{
								FragmentNavigator.showFragment( "checkout" );
							}
							else
							{
								Toast.makeText( getActivity(), R.string.wizards_no_checked, Toast.LENGTH_SHORT ).show();
							}
						}
					}
				}
				catch ( Exception e )
				{
					ErrorHandler.PrintError( e );
				}
			} );

			// Set size of selected wizard
			Views.SetWidth( viewSelectedWizard, icon_size );
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError( e );
		}
	}

	// Hides the selector when no wizard id is set. Otherwise it finds the icon whose tagged Wizard
	// has the same id and animates the selector's left margin from its current value to icon_size
	// times that icon's position over 500 ms. Example: with icon_size 120 and the match at
	// position 2, the margin animates to 240. When is_data_request is true, the header also
	// scrolls so the icon is in view.
	private void AnimateWizardSelector(final boolean is_data_request)
	{
		try
		{
			// No wizard - hide
			if ( selected_wizard == null || Strings.isEmptyOrNull( selected_wizard.id ) )
			{
				viewSelectedWizard.setVisibility( View.INVISIBLE );
				return;
			}

			// The view is looked up again from viewBase instead of relying on the cached field.
			viewSelectedWizard = viewBase.findViewById( R.id.wizards_selected_wizard );
			if ( viewSelectedWizard != null )
			{
				viewSelectedWizard.setVisibility( View.VISIBLE );

				// Child 0 exists only after run_result_wizards has attached the icon row; before
				// that this line throws, and the outer catch logs the error.
				ViewGroup wizards_container = (ViewGroup) viewWizards.getChildAt( 0 );
				for ( int pos = 0; pos < wizards_container.getChildCount(); ++pos )
				{
					final View view = wizards_container.getChildAt( pos );
					final Wizard wizard = (Wizard) view.getTag( R.string.tag_structure );
					if ( wizard != null && selected_wizard.id.equals( wizard.id ) )
					{
						FrameLayout.LayoutParams layout_params = (FrameLayout.LayoutParams) viewSelectedWizard.getLayoutParams();
						layout_params.width = icon_size;
						int[] values = new int[] {layout_params.leftMargin, icon_size * pos};

						ValueAnimator animation = ValueAnimator.ofInt(values);
						animation.setDuration( 500 );
						animation.addUpdateListener( animation1 -> 
						{
							try
							{
								// The current params are copied on every frame and only leftMargin
								// changes, so the width set above is kept.
								FrameLayout.LayoutParams params = new FrameLayout.LayoutParams( viewSelectedWizard.getLayoutParams() );
								params.leftMargin = (int) animation1.getAnimatedValue();
								viewSelectedWizard.setLayoutParams( params );
							}
							catch (Exception e)
							{
								ErrorHandler.PrintError( e );
							}
						} );
						animation.start();

						if ( is_data_request )
						{
							ScrollToSelected( view );
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError( e );
		}
	}

	// Tablets in landscape lay the header text and icon strip side by side with width 0;
	// everything else stacks them at width -1. The catalogue list shows only while no wizard is
	// selected, and the header, steps and product grid show only once one is.
	private void FixViews(final boolean is_portrait)
	{
		try
		{
			LinearLayout header_container = (LinearLayout) viewBase.findViewById( R.id.wizards_header_container );
			View header_text = viewBase.findViewById( R.id.wizards_header_text );
			View header_scroll = viewBase.findViewById( R.id.wizards_header_scroll );

			header_container.setOrientation( Metrics.isTablet && !is_portrait ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL );
			Views.SetWidth( header_text, Metrics.isTablet && !is_portrait ? 0.0F : -1.0F );
			Views.SetWidth( header_scroll, Metrics.isTablet && !is_portrait ? 0.0F : -1.0F );

			viewBase.findViewById( R.id.wizards_wizards_list ).setVisibility( selected_wizard == null ? View.VISIBLE : View.GONE );
			viewBase.findViewById( R.id.wizards_header_container ).setVisibility( selected_wizard == null ? View.GONE : View.VISIBLE );
			viewBase.findViewById( R.id.wizards_steps_container ).setVisibility( selected_wizard == null ? View.GONE : View.VISIBLE );
			viewBase.findViewById( R.id.wizards_product_list ).setVisibility( selected_wizard == null ? View.GONE : View.VISIBLE );
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError( e );
		}
	}

	// Portrait is derived as width dp smaller than height dp. For example, 411 by 731 counts as
	// portrait, while a square screen counts as landscape.
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		FixViews( newConfig.screenWidthDp < newConfig.screenHeightDp );
	}

	// One parsed wizard. is_printers is true only when the id is "1". steps is sized by the
	// "steps" element, and its slots are filled by the numbered step elements, where slot N-1
	// holds the step with index N.
	private class Wizard
	{
		public boolean is_printers;
		public String id;
		public String title;
		public String subtitle;
		public WizardStep[] steps;
	}

	// One wizard step with a 1-based index. RequestStep fills products, RequestWizards sets view
	// when it inflates the row, and is_last is set when the index equals the wizard's step count.
	private class WizardStep
	{
		public final ArrayList<Product> products = new ArrayList<>();
		public int index;
		public String title;
		public Product selected_product;
		public View view;
		public boolean is_last;

		public WizardStep(final int _index, final String _title)
		{
			index = _index;
			title = _title;
		}
	}

	// Builds one grid cell for the last step and tags the product on both the cell and its basket
	// button so the shared click listeners can read it back. Printer wizards show a checkbox bound
	// to product.is_checked; others show the add-to-basket button. Returns null if anything fails.
	private View GetProductView(final Product product)
	{
		try
		{
			View view = ((LayoutInflater) Application.context.getSystemService( Context.LAYOUT_INFLATER_SERVICE ))
					.inflate( R.layout.grid_item_product, null, false );

			ImageView image = view.findViewById( R.id.grid_item_product_image );
			ImageView rating = view.findViewById( R.id.grid_item_product_rating );
			TextView title = view.findViewById( R.id.grid_item_product_title );
			TextView category = view.findViewById( R.id.grid_item_product_category );
			TextView price = view.findViewById( R.id.grid_item_product_price );
			TextView price_old = view.findViewById( R.id.grid_item_product_price_old );
			TextView price_last_30 = view.findViewById( R.id.grid_item_product_price_last_30);
			TextView id = view.findViewById( R.id.grid_item_product_id );
			TextView add_to_basket = view.findViewById( R.id.grid_item_product_add_to_basket );
			CheckBox check = view.findViewById( R.id.grid_item_product_check );

			view.setTag( R.string.tag_structure, product );
			add_to_basket.setTag( R.string.tag_structure, product );

			// Is printer
			add_to_basket.setVisibility( View.GONE );
			if ( selected_wizard.is_printers )
			{
				check.setVisibility( View.VISIBLE );
				// The listener is detached before setChecked, so setting the initial state does
				// not fire a listener left over from an earlier binding.
				check.setOnCheckedChangeListener( null );
				check.setChecked( product.is_checked );
				check.setOnCheckedChangeListener( (buttonView, isChecked) -> product.is_checked = isChecked );

				add_to_basket.setVisibility( View.GONE );
			}
			else
			{
				check.setVisibility( View.GONE );
				add_to_basket.setVisibility( View.VISIBLE );
			}

			// Price old
			price_old.setVisibility( Strings.isEmptyOrNull( product.price_old ) ? View.GONE : View.VISIBLE );
			price_last_30.setVisibility( Strings.isEmptyOrNull( product.price_last_30 ) ? View.GONE : View.VISIBLE );

			// Only the first image is loaded; with no usable image, the cell's image is cleared
			// with resource 0.
			if ( product.images != null && product.images.length > 0 && !Strings.isEmptyOrNull( product.images[ 0 ] ) )
			{
				new ImageDownloader().DownloadImage( image, product.images[ 0 ] );
			}
			else
			{
				image.setImageResource( 0 );
			}

			title.setText( product.title );
			category.setText( product.category );
			price.setText( product.price );
			price_old.setText( product.price_old );
			id.setText( product.id );

			rating.setImageResource( product.GetRatingImageId() );

			// Click listeners
			add_to_basket.setOnClickListener( ocl_add_to_basket );
			view.setOnClickListener( ocl_product_cell );

			return view;
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError( e );
		}

		return null;
	}

	// A step of -1 reloads the wizard list, and 0 or more loads that step. Cancel only sets a flag
	// that the old task checks between stages. The new task starts its background work directly in
	// its constructor.
	private void CreateRequest(final int step)
	{
		// Run
		if ( queryTask != null )
		{
			queryTask.Cancel();
		}

		queryTask = new QueryTask( step );
	}

	// The scroll target is the icon's right edge minus the strip's width, so the icon ends at the
	// strip's right edge. Example: right edge 600 and width 400 give 200. The scroll is posted so
	// it runs after the pending layout pass.
	private void ScrollToSelected(final View view)
	{
		try
		{
			final HorizontalScrollView header_scroll = (HorizontalScrollView) viewBase.findViewById( R.id.wizards_header_scroll );
			final int position = view.getRight() - header_scroll.getWidth();
			header_scroll.removeCallbacks( null );
			header_scroll.post( () ->
			{
				try
				{
					header_scroll.smoothScrollTo( position, 0 );
				}
				catch (Exception e)
				{
					ErrorHandler.PrintError( e );
				}
			} );
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError( e );
		}
	}

	// One instance serves one request. The constructor stops running downloads, picks the step and
	// shows the loading dialog for step requests, then runs RequestWizards or RequestStep on a
	// background thread. The matching runnable is posted to viewBase afterwards. It also owns the
	// click listeners attached to the views it builds.
	private class QueryTask
	{
		/**
		 * Step labels are inflated on the background thread and attached to the step's list only
		 * in run_result_step on the UI thread.
		 */
		private final ArrayList<View> view_products = new ArrayList<>();

		/**
		 * Both containers are created fresh by each RequestWizards call and attached later in
		 * run_result_wizards.
		 */
		private LinearLayout viewWizardsContainer;
		private LinearLayout viewStepsContainer;

		/**
		 * Set only by Cancel and checked between download, parse and view building, so a replaced
		 * task stops posting results.
		 */
		private boolean is_cancelled;

		/**
		 * Attached to the catalogue list rows. tag_view holds the whole list, which fades out over
		 * 500 ms. After the fade, the list and its header are hidden, the step area is shown, and
		 * the wizards are reloaded with -1 so the step rows for the chosen wizard get built.
		 */
		private final View.OnClickListener ocl_wizard = new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				try
				{
					selected_wizard = (Wizard) v.getTag( R.string.tag_structure );
						final View source_view = (View) v.getTag( R.string.tag_view );
						// The step is cleared so the new wizard starts from its first step once
						// FixStepsHeader runs.
						selected_step = null;
						((TextView) viewBase.findViewById( R.id.wizards_header_text )).setText( selected_wizard.title );
						AnimateWizardSelector( true );
						Animations.FadeOut( source_view, 500, () ->
						{
							try
							{
								source_view.setVisibility( View.GONE );
								viewBase.findViewById( R.id.wizards_wizards_list_header ).setVisibility( View.GONE );
								viewBase.findViewById( R.id.wizards_header_container ).setVisibility( View.VISIBLE );
								viewBase.findViewById( R.id.wizards_steps_container ).setVisibility( View.VISIBLE );
								viewBase.findViewById( R.id.wizards_product_list ).setVisibility( View.VISIBLE );

								CreateRequest( -1 );
							}
							catch (Exception e)
							{
								ErrorHandler.PrintError( e );
							}
						} );
				}
				catch (Exception e)
				{
					ErrorHandler.PrintError( e );
				}
			}
		};

		/**
		 * Only enabled headers react: tapping an earlier or current step clears that step's choice
		 * and requests the same index again, and FixStepsHeader then resets every later step.
		 */
		private final View.OnClickListener ocl_step_header = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					if ( v != null && v.getTag( R.string.tag_structure ) != null )
					{
						WizardStep step = (WizardStep) v.getTag( R.string.tag_structure );
						if ( step != null && step.view != null && step.view.findViewById( R.id.wizard_step_header ).isEnabled() )
						{
							step.selected_product = null;
							CreateRequest( step.index );
						}
					}
				}
				catch (Exception e)
				{
					ErrorHandler.PrintError( e );
				}
			}
		};

		/**
		 * Stores the tapped product as the current step's choice and writes the caption as index,
		 * title and the product title in bold. It then collapses the step's list to height 0 over
		 * 300 ms and requests the next index. Example: in step 2 "Brand", picking "X" gives the
		 * caption "2. Brand: X" and a request for step 3.
		 */
		private final View.OnClickListener ocl_step_product = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					if ( v != null && v.getTag( R.string.tag_structure ) != null && selected_wizard != null && !Strings.isEmptyOrNull( selected_wizard.id ) )
					{
						Product product = (Product) v.getTag( R.string.tag_structure );
						if ( product != null && !Strings.isEmptyOrNull( product.id ) )
						{
							// Pick step
							if ( selected_step == null )
							{
								selected_step = GetFirstStep();
							}

							// Select value
							selected_step.selected_product = product;

							// Set caption
							TextView caption = selected_step.view.findViewById( R.id.wizard_step_header_caption );
							caption.setText( Html.fromHtml( selected_step.index + ". " + selected_step.title + (selected_step.selected_product == null ? "" : ": <b>" + Strings.NullToEmpty( selected_step.selected_product.title ) + "</b>") ) );

							// Animate
							Animations.AnimateHeight( selected_step.view.findViewById( R.id.wizard_step_products_list ), 0, 300 );

							// Request step
							CreateRequest( selected_step.index + 1 );
						}
					}
				}
				catch (Exception e)
				{
					ErrorHandler.PrintError( e );
				}
			}
		};

		/**
		 * Works only on category headers, which exist only in the grouped last-step grid. It flips
		 * the clicked header's expanded flag, then walks the grid in order: each header resets
		 * should_see from its own flag and updates its arrow, and each following item takes that
		 * visibility until the next header. Example: for [H1 open, a, b, H2 closed, c], a and b
		 * show and c hides. On expand, it scrolls to the header after 800 ms, once the redraw has
		 * settled.
		 */
		private final View.OnClickListener ocl_category_header = new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				try
				{
					if ( selected_step != null && viewProducts != null && viewProducts.views != null && viewProducts.views.size() != 0 && v.getTag( R.string.tag_id ) != null && v.getTag( R.string.tag_id ).equals( TAG_CATEGORY_HEADER ) && v.getTag( R.string.tag_relation ) != null )
					{
						final boolean is_expanded = (boolean) v.getTag( R.string.tag_relation );
						v.setTag( R.string.tag_relation, !is_expanded );

						boolean should_see = false;
						for ( nvkJustifyView.ViewAndWidth view_width : viewProducts.views )
						{
							if ( view_width == null || view_width.view == null )
							{
								continue;
							}

							// HEADER
							if ( view_width.view.getTag( R.string.tag_id ) != null && view_width.view.getTag( R.string.tag_id ).equals( TAG_CATEGORY_HEADER ) )
							{
								should_see = false;

								// Current image
								if ( view_width.view.getTag( R.string.tag_relation ) != null && (boolean) view_width.view.getTag( R.string.tag_relation ) )
								{
									should_see = true;
								}

								((TextView) view_width.view).setCompoundDrawablesWithIntrinsicBounds( should_see ? R.drawable.collapse_yellow : R.drawable.expand_yellow, 0, 0, 0 );
							}

							// ITEM
							else
							{
								view_width.visible = should_see;
								view_width.view.setVisibility( should_see ? View.VISIBLE : View.GONE );
							}
						}

						// Redraw
						viewProducts.Redraw();

						// Scroll to
						if ( !is_expanded )
						{
							Threads.RunOnUI( () ->
							{
								try
								{
									Views.ScrollToView( (ScrollView) viewBase.findViewById( R.id.fragment_scroll ), v, -Metrics.DIPS_05 );
								}
								catch ( Exception e )
								{
									// Nothing
								}
							}, 800 );
						}
					}
				}
				catch (Exception e)
				{
					ErrorHandler.PrintError( e );
				}
			}
		};

		/**
		 * Steps are numbered from 1, so the first step is the one with index 1.
		 */
		private WizardStep GetFirstStep()
		{
			return GetStepByIndex( 1 );
		}

		/**
		 * Linear search by index; the labelled block lets the guard jump to the shared null
		 * return. It returns null when no wizard is selected, no step matches, or a null slot in
		 * steps makes the loop throw.
		 */
		private WizardStep GetStepByIndex(final int index)
		{
			view_label:
			{
				if ( selected_wizard == null || Strings.isEmptyOrNull( selected_wizard.id ) || selected_wizard.steps == null )
				{
					break view_label;
				}

				try
				{
					for ( WizardStep step : selected_wizard.steps )
					{
						if ( index == step.index )
						{
							return step;
						}
					}
				}
				catch (Exception e)
				{
					ErrorHandler.PrintError( e );
				}
			}

			return null;
		}

		/**
		 * Syncs every step row with selected_step. Earlier steps and the current step get enabled
		 * headers; later steps lose their products and choice and are disabled and collapsed. Each
		 * caption is the index, the title and the choice in bold. For printer wizards, a last step
		 * without a choice repeats the previous step's choice, because selection_override holds
		 * only the step just before. Example: step 2 picked "M" and step 3 is last with no pick,
		 * so step 3 shows ": M".
		 */
		private void FixStepsHeader()
		{
			try
			{
				// Fix views
				if ( selected_wizard != null && !Strings.isEmptyOrNull( selected_wizard.id ) )
				{
					if ( selected_step == null )
					{
						// A null here comes from GetFirstStep finding no step with index 1; the
						// comparisons below then throw, and the catch logs it.
						selected_step = GetFirstStep();
					}

					String selection_override = null;
					// Every step slot must be non-null and have its row view from RequestWizards,
					// otherwise the loop stops at the first failure.
					for ( WizardStep step : selected_wizard.steps )
					{
						View view_header = step.view.findViewById( R.id.wizard_step_header );
						TextView view_caption = step.view.findViewById( R.id.wizard_step_header_caption );

						// Previous step
						if ( step.index < selected_step.index )
						{
							EnableStepHeader( view_header );
						}

						// Current step
						else if ( step.index == selected_step.index )
						{
							// Replaces a placeholder step from the arguments with the wizard's own
							// object, which holds the row view and the products list.
							selected_step = step;
							EnableStepHeader( view_header );
							AddHeaderSearch( step );
						}

						// Future steps
						else
						{
							// Remove data
							step.products.clear();
							step.selected_product = null;

							// Disable header
							DisableStepHeader( view_header );

							// Close container
							View container = step.view.findViewById( R.id.wizard_step_products_list );
							Views.setHeight( container, 0.0F );
						}

						// Set selected product to caption
						String selected = step.selected_product == null ? "" : ": <b>" + Strings.NullToEmpty( step.selected_product.title ) + "</b>";

						// Override for the last step of printers with the previous selection
						if ( step.selected_product == null && selected_wizard.is_printers && step.is_last && !Strings.isEmptyOrNull( selection_override ) )
						{
							selected = ": <b>" + selection_override + "</b>";
						}

						// Set caption
						view_caption.setText( Html.fromHtml( step.index + ". " + step.title + selected ) );

						// Override
						if ( step.selected_product != null )
						{
							selection_override = Strings.NullToEmpty( step.selected_product.title );
						}
						else
						{
							selection_override = null;
						}
					}

					// Clear products list
					if ( !selected_step.is_last )
					{
						viewProducts.ClearViews();
					}

					// Fix header search
					Views.SetHeight( view_empty_footer, 0.0F );
				}
			}
			catch (Exception e)
			{
				ErrorHandler.PrintError( e );
			}
		}

		/**
		 * Enabling also restores the caption colour; ocl_step_header relies on isEnabled to decide
		 * whether a tap reopens the step.
		 */
		private void EnableStepHeader(final View view)
		{
			try
			{
				TextView caption = view.findViewById( R.id.wizard_step_header_caption );

				view.setEnabled( true );
				caption.setEnabled( true );
				caption.setTextColor( Color.BLACK );
			}
			catch (Exception e)
			{
				ErrorHandler.PrintError( e );
			}
		}

		/**
		 * The gray caption mirrors the disabled state, and ocl_step_header ignores taps on
		 * disabled headers.
		 */
		private void DisableStepHeader(final View view)
		{
			try
			{
				TextView caption = view.findViewById( R.id.wizard_step_header_caption );

				view.setEnabled( false );
				caption.setEnabled( false );
				caption.setTextColor( Color.GRAY );
			}
			catch (Exception e)
			{
				ErrorHandler.PrintError( e );
			}
		}

		/**
		 * Moves the single search bar out of its previous parent and into the current step's
		 * header; the last step gets none. The bar and its listeners are created once. The
		 * listeners read the step from the bar's tag instead of capturing it, so they follow the
		 * bar when it moves.
		 */
		private void AddHeaderSearch(final WizardStep step)
		{
			try
			{
				// Remove old
				if ( view_header_search != null && view_header_search.getParent() != null )
				{
					((ViewGroup) view_header_search.getParent()).removeView( view_header_search );
				}

				// Last step
				if ( step.is_last )
				{
					return;
				}

				ViewGroup header_search_parent = step.view.findViewById( R.id.wizard_step_header_search_parent );

				// UI
				if ( view_header_search == null )
				{
					// View
					view_header_search = getActivity().getLayoutInflater().inflate( R.layout.fragment_wizards_step_header_search, header_search_parent, false );
					Views.ConsumeClick( view_header_search );

					// Turned into a final variable so it can be used below
					final EditText edit = (EditText) view_header_search.findViewById( R.id.wizard_step_header_search_edit );
					edit.addTextChangedListener( new TextWatcher()
					{
						@Override
						public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
						{
							// Nothing
						}

						@Override
						public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
						{
							// Nothing
						}

						// Filters the step's labels by a case-insensitive substring match on the
						// product title; an empty text shows all of them. Example: "hp" keeps "HP
						// LaserJet". Filtering runs only while the step's search container is
						// visible.
						@Override
						public void afterTextChanged(final Editable s)
						{
							try
							{
								WizardStep step = (WizardStep) view_header_search.getTag( R.string.tag_structure );
								if ( step != null )
								{
									View step_header_search_container = step.view.findViewById( R.id.wizard_step_header_search_container );

									nvkJustifyView step_container = step.view.findViewById( R.id.wizard_step_products_list );
									if ( step_container != null && step_header_search_container != null && step_header_search_container.getVisibility() == View.VISIBLE )
									{
										String criteria = s.toString().toLowerCase().trim();
										for ( nvkJustifyView.ViewAndWidth view_entry : step_container.views )
										{
											Product product = (Product) view_entry.view.getTag( R.string.tag_structure );
											view_entry.visible = Strings.isEmptyOrNull( criteria ) || Strings.NullToEmpty( product.title )
											                                                             .toLowerCase()
											                                                             .contains( criteria );
										}

										step_container.Redraw();
										Animations.AnimateHeight( step_container, LinearLayout.LayoutParams.WRAP_CONTENT, 500 );

										try
										{
											Views.ScrollToView( (ScrollView) viewBase.findViewById( R.id.fragment_scroll ), step.view, -Metrics.DIPS_05 );
										}
										catch ( Exception e )
										{
											// Nothing
										}
									}
								}
							}
							catch (Exception e)
							{
								ErrorHandler.PrintError( e );
							}
						}
					} );

					// Clear
					view_header_search.findViewById( R.id.wizard_step_header_search_clear ).setOnClickListener( v -> 
					{
						try
						{
							edit.setText( "" );
						}
						catch ( Exception e )
						{
							// Nothing
						}
					} );

					// Search
					view_header_search.findViewById( R.id.wizard_step_header_search_icon ).setOnClickListener( v ->
					{
						try
						{
							WizardStep _step = (WizardStep) view_header_search.getTag( R.string.tag_structure );
							if ( _step != null )
							{
								nvkJustifyView step_container = _step.view.findViewById( R.id.wizard_step_products_list );

								TextView view_caption = _step.view.findViewById( R.id.wizard_step_header_caption );
								view_caption.setText( Html.fromHtml( _step.index + ". " + _step.title ) );

								_step.view.findViewById( R.id.wizard_step_header_search_container ).setVisibility( View.VISIBLE );
								edit.requestFocus();
								Keyboard.ShowKeyboard( 2 );

								if ( Strings.isEmptyOrNull( edit.getText().toString() ) )
								{
									Views.SetHeight( view_empty_footer, Views.GetTop( step_container, viewBase.findViewById( R.id.fragment_scroll_contents ) ) + step_container.getMeasuredHeight() );
								}

								Views.ScrollToView( (ScrollView) viewBase.findViewById( R.id.fragment_scroll ), _step.view, -Metrics.DIPS_05 );
							}
						}
						catch ( Exception e )
						{
							// Nothing
						}
					} );
				}

				// Into container
				header_search_parent.addView( view_header_search );

				// Data
				view_header_search.setTag( R.string.tag_structure, step );
				// Clearing the text drops any filter left from the step the bar was previously
				// attached to.
				EditText edit = view_header_search.findViewById( R.id.wizard_step_header_search_edit );
				edit.setText( "" );

				// The search icon shows only when the step already has products to filter.
				view_header_search.findViewById( R.id.wizard_step_header_search_icon ).setVisibility( step.products.size() > 0 ? View.VISIBLE : View.GONE );
				view_header_search.findViewById( R.id.wizard_step_header_search_container ).setVisibility( View.INVISIBLE );
			}
			catch (Exception e)
			{
				ErrorHandler.PrintError( e );
			}
		}

		/**
		 * Runs on the UI thread after a wizard load. An empty result dismisses the dialog and pops
		 * the fragment. The first result builds the icon row and the catalogue list; later results
		 * keep the existing row and only move the selector. When a wizard is selected, the freshly
		 * built steps container is attached and the headers are synced.
		 */
		private final Runnable run_result_wizards = new Runnable()
		{
			@Override
			public void run()
			{
				Threads.PrepareLooper();

				// Results
				try
				{
					if ( wizards == null || wizards.isEmpty() )
					{
						LoadingDialog.Dismiss();
						FragmentNavigator.popBack();
						return;
					}

					// Footer
					viewFooter.setVisibility( View.GONE );

					// Remove inner steps
					viewSteps.removeAllViews();

					// Header title
					((TextView) viewBase.findViewById( R.id.wizards_header_text )).setText( selected_wizard == null || selected_wizard.title == null ? getString( R.string.wizards_fragment_title ) : selected_wizard.title );

					// Into view
					if ( viewWizards.getChildCount() == 0 )
					{
						// ICONS
						viewWizards.addView( viewWizardsContainer, Views.newLayoutParams_Match_Wrap() );

						// Catalogue list
						LinearLayout list = viewBase.findViewById( R.id.wizards_wizards_list );
						// The catalogue list is rebuilt from the icons, one row per icon in the
						// same order.
						list.removeAllViews();

						// The icon at position pos and wizards.get(pos) refer to the same wizard,
						// because RequestWizards adds exactly one icon per wizard in list order.
						for ( int pos = 0; pos < viewWizardsContainer.getChildCount(); ++pos )
						{
							View v = viewWizardsContainer.getChildAt( pos );

							// Large icon
							String url = "https://images.store.example/images/iphone/new_wizard#ID#.png".replace( "#ID#", (((Wizard) v.getTag( R.string.tag_structure )).id) );
							gr.cyravio.eshop.gr.statics.ImageDownloader.DownloadImage( url, (ImageView) v, 0, true );

							// Item
							LinearLayout view = (LinearLayout) getActivity().getLayoutInflater().inflate( R.layout.fragment_catalogue_grid_item_portrait, list, false );
							list.addView( view, Views.newLayoutParams_Match_Wrap() );

							// Data
							view.setTag( R.string.tag_structure, wizards.get( pos ) );
							// tag_view points at the whole list so ocl_wizard fades out all rows,
							// not just the tapped one.
							view.setTag( R.string.tag_view, list );

							// Image
							ImageView image = view.findViewById( R.id.catalogue_grid_item_image );
							image.setScaleType( ImageView.ScaleType.FIT_CENTER );
							gr.cyravio.eshop.gr.statics.ImageDownloader.DownloadImage( "https://images.store.example/images/iphone/new_wizard#ID#.png".replace( "#ID#", (wizards.get( pos ).id) ), image, 0, true );

							// Title
							((TextView) view.findViewById( R.id.catalogue_grid_item_title )).setText( wizards.get( pos ).title );

							// Text
							((TextView) view.findViewById( R.id.catalogue_grid_item_subtitle )).setText( wizards.get( pos ).subtitle );

							view.setOnClickListener( ocl_wizard );

							// Divider
							view.findViewById( R.id.catalogue_grid_item_divider ).setVisibility( pos == viewWizardsContainer.getChildCount() - 1 ? View.GONE : View.VISIBLE );
						}
					}
					else
					{
						// Icons already exist from an earlier load, so only the selector moves and
						// the strip scrolls to the chosen icon.
						if ( selected_wizard != null )
						{
							AnimateWizardSelector( true );
						}
					}

					// Show steps
					if ( selected_wizard != null && selected_wizard.id != null )
					{
						// viewSteps was emptied above, so only the container from this load is
						// attached.
						viewSteps.addView( viewStepsContainer, Views.newLayoutParams_Match_Wrap() );
						FixStepsHeader();
					}

					Animations.FadeIn( viewSteps, 500 );
				}
				catch (Exception e)
				{
					ErrorHandler.PrintError( e );
				}

				// Hide
				LoadingDialog.Dismiss();
				Keyboard.HideKeyboard();
			}
		};

		/**
		 * Runs on the UI thread after a step load, starting with FixStepsHeader. An intermediate
		 * step moves the new labels into its own list and, after 500 ms, expands it when there are
		 * products or sets its height to 0. The last step redraws the shared grid. With no
		 * products it shows a toast and disables the header. The footer shows only on the last
		 * step of a printer wizard that has products.
		 */
		private final Runnable run_result_step = new Runnable()
		{
			@Override
			public void run()
			{
				// Prepare looper
				Threads.PrepareLooper();

				// Results
				try
				{
					// If the wizard or step is gone by now, it returns early and the loading
					// dialog is not dismissed on this path.
					if ( selected_wizard != null && !Strings.isEmptyOrNull( selected_wizard.id ) && selected_step != null )
					{
						FixStepsHeader();

						// Step product list
						if ( !selected_step.is_last )
						{
							final nvkJustifyView view = (nvkJustifyView) selected_step.view.findViewById( R.id.wizard_step_products_list );
							view.ClearViews();
							for ( View current_view : view_products )
							{
								view.AddView( current_view, 0 );
							}
							view.Redraw();

							viewBase.postDelayed( () ->
							{
								try
								{
									// selected_step is read when the delayed code runs, 500 ms
									// later, not when it was posted.
									if ( selected_step.products.size() > 0 )
									{
										Animations.AnimateHeight( view, ViewGroup.LayoutParams.WRAP_CONTENT, 500 );
									}
									else
									{
										Views.SetHeight( view, 0.0F );
									}
								}
								catch (Exception e)
								{
									ErrorHandler.PrintError( e );
								}
							}, 500 );
						}
						else
						{
							viewProducts.Redraw();
							Views.setHeight( viewProducts, ViewGroup.LayoutParams.WRAP_CONTENT );
						}

						// No products
						if ( selected_step.products.size() == 0 )
						{
							Toast.makeText( getActivity(), R.string.wizards_no_results, Toast.LENGTH_LONG ).show();
							DisableStepHeader( selected_step.view.findViewById( R.id.wizard_step_header ) );
						}
						else
						{
							// Focus
							viewBase.postDelayed( () ->
							{
								try
								{
									Views.ScrollToView( (ScrollView) viewBase.findViewById( R.id.fragment_scroll ), selected_step.view, -Metrics.DIPS_05 );
								}
								catch ( Exception e )
								{
									// Nothing
								}
							}, 1200 );
						}

						// Footer
						viewFooter.setVisibility( (!selected_step.is_last || !selected_wizard.is_printers || selected_step.products.size() <= 0) ? View.GONE : View.VISIBLE );
					}
					else
					{
						return;
					}
				}
				catch (Exception e)
				{
					ErrorHandler.PrintError( e );
				}

				// Hide
				LoadingDialog.Dismiss();
				Keyboard.HideKeyboard();
			}
		};

		/**
		 * Stops every running download first. A step request is dropped before any background work
		 * when no wizard id is set or the step exceeds the step count; in that case no dialog is
		 * shown. If no step has the requested index, selected_step stays unchanged. Only step
		 * requests show the loading dialog; a wizard reload fades out the step area instead.
		 */
		public QueryTask(final int step)
		{
			// Stop running downloads
			Remote.StopAllDownloads();
			ImageDownloader.StopAllDownloads();
			ImageDownloaderSimple.StopAllDownloads();

			is_cancelled = false;

			// Go to the requested step or reload the wizards
			if ( step >= 0 )
			{
				if ( selected_wizard == null || Strings.isEmptyOrNull( selected_wizard.id ) || step > selected_wizard.steps.length )
				{
					return;
				}

				// Pick step
				for ( WizardStep wizard_step : selected_wizard.steps )
				{
					if ( wizard_step.index == step )
					{
						selected_step = wizard_step;
						break;
					}
				}

				// Show progress
				LoadingDialog.Show();
			}
			else
			{
				try
				{
					Animations.FadeOut( viewSteps, 300 );
				}
				catch (Exception e)
				{
					ErrorHandler.PrintError( e );
				}
			}

			// On success, and if not cancelled, the matching result runnable is posted; a failed
			// step request only posts a dialog dismiss. A post fails once OnFinish has nulled
			// viewBase, and that failure is caught and ignored.
			Threads.RunOnBackground( () ->
			{
				// Prepare looper
				Threads.PrepareLooper();

				try
				{
					boolean result = false;
					if ( step < 0 )
					{
						result = RequestWizards();
					}
					else if ( selected_wizard == null || Strings.isEmptyOrNull( selected_wizard.id ) || step > selected_wizard.steps.length )
					{
						return;
					}
					else
					{
						result = RequestStep();
					}

					// Run on UI
					if ( result && !is_cancelled )
					{
						try
						{
							viewBase.post( step < 0 ? run_result_wizards : run_result_step );
						}
						catch ( Exception e )
						{
							// No view available
						}
					}
					else if ( step >= 0 && !is_cancelled )
					{
						try
						{
							viewBase.post( () -> LoadingDialog.Dismiss() );
						}
						catch ( Exception e )
						{
							// No view available
						}
					}
				}
				catch (Exception e)
				{
					ErrorHandler.PrintError( e );
				}
			} );
		}

		/**
		 * Builds the containers for the UI on this background thread. It reads the cached XML
		 * unless DataManager says to fetch again; a fetch sends the selected id and extras and
		 * writes the reply to the cache. If parsing fails, the cache file is deleted so the next
		 * load fetches again. It then makes one icon per wizard; for the wizard matching the
		 * selected id, it replaces the placeholder, updates the back-stack title and history, and
		 * builds the step rows.
		 */
		private boolean RequestWizards()
		{
			try
			{
				viewWizardsContainer = new LinearLayout( getActivity() );
				viewWizardsContainer.setOrientation( LinearLayout.HORIZONTAL );
				viewWizardsContainer.setGravity( Gravity.CENTER );

				viewStepsContainer = new LinearLayout( getActivity() );
				viewStepsContainer.setOrientation( LinearLayout.VERTICAL );

				String response;
				File file = new File( LocalFiles.CacheDirectory + "eshop_wizards.xml" );
				if ( DataManager.ShouldRequestFileFromServer( file, 172800000L, true ) )
				{
					Map<String, String> params = Remote.GetDefaultNameValuePairs();
					if ( selected_wizard != null && !Strings.isEmptyOrNull( selected_wizard.id ) )
					{
						params.put( PARAM_ID, selected_wizard.id );
					}

					// Extra arguments
					if ( DATA_EXTRA != null && DATA_EXTRA.size() > 0 )
					{
						for ( String extra_param : DATA_EXTRA.keySet() )
						{
							if ( extra_param != null )
							{
								params.put( extra_param, DATA_EXTRA.get( extra_param ) );
							}
						}
					}

					response = RemoteFiles.GetRemoteData( "https://www.store.example/android/wizard.php", params );

					// Write
					LocalFiles.WriteStringToFile( file, response );
				}
				else
				{
					response = LocalFiles.ReadFileContents( file );
				}

				if ( is_cancelled )
				{
					return false;
				}

				// Parse unless the response is invalid and the task is cancelled
				if ( (!Strings.NullToEmpty( response ).equals( "" ) && !Strings.NullToEmpty( response ).equals( "#!DOWNLOADER_ERROR!#" ) && Remote.isNetworkAvailable()) || !is_cancelled )
				{
					if ( !parseWizardsXML( response ) )
					{
						file.delete();
					}

					// Cancelled
					if ( is_cancelled )
					{
						return false;
					}

					// parseWizardsXML assigns a new list before any check, so after a failed parse
					// this loop runs over the entries parsed so far, or none.
					for ( final Wizard wizard : wizards )
					{
						if ( is_cancelled )
						{
							return false;
						}

						// Icons
						ImageView view = new ImageView( getActivity() );
						viewWizardsContainer.addView( view, new LinearLayout.LayoutParams( icon_size, icon_size ) );
						view.setTag( R.string.tag_structure, wizard );
						view.setPadding( Metrics.DIPS_10, Metrics.DIPS_10, Metrics.DIPS_10, Metrics.DIPS_10 );
						view.setFocusable( true ); // so we can give focus to it

						// Click listeners
						view.setOnClickListener( v ->
						{
							try
							{
								selected_wizard = wizard;
								selected_step = null;
								((TextView) viewBase.findViewById( R.id.wizards_header_text )).setText( selected_wizard.title );
								AnimateWizardSelector( true );
								v.requestFocus();
								CreateRequest( -1 ); // reload
							}
							catch (Exception e)
							{
								ErrorHandler.PrintError( e );
							}
						} );

						// Selected wizard
						if ( selected_wizard != null && Strings.NullToEmpty( selected_wizard.id ).equals( Strings.NullToEmpty( wizard.id ) ) )
						{
							// The parsed object replaces the placeholder so later code sees the
							// steps, title and printer flag.
							selected_wizard = wizard;

							// Set title
							SetBackstack( NAVIGATOR_TAG, wizard.title, UNIQUE_TAG, false );
							HistoryFragment.UpdateHistory( WizardsFragment.this );

							// Fill steps
							for ( final WizardStep step : wizard.steps )
							{
								if ( is_cancelled )
								{
									return false;
								}

								// Example: with 4 steps, only the step with index 4 is last.
								step.is_last = step.index == wizard.steps.length;
								boolean is_header_enabled = false;

								// With a selected step, headers up to one past it are enabled; for
								// example, with step 2 selected, steps 1 to 3 are enabled. With no
								// selected step, only the first row created is enabled.
								if ( (selected_step != null && step.index <= selected_step.index + 1) || (selected_step == null && viewStepsContainer.getChildCount() == 0) )
								{
									is_header_enabled = true;
								}

								LinearLayout step_view = (LinearLayout) getActivity().getLayoutInflater().inflate( R.layout.fragment_wizards_step, viewStepsContainer, false );
								viewStepsContainer.addView( step_view, Views.newLayoutParams_Match_Wrap() );
								// Every row after the first gets a small top margin.
								if ( viewStepsContainer.getChildCount() > 1 )
								{
									Views.setMargin( step_view, 0, Metrics.DIPS_05, 0, 0 );
								}

								step.view = step_view;
								RelativeLayout header = step_view.findViewById( R.id.wizard_step_header );
								header.setTag( R.string.tag_structure, step );
								header.setTag( R.string.tag_id, null );
								header.setEnabled( is_header_enabled );
								header.setOnClickListener( ocl_step_header );

								// Text
								TextView caption = header.findViewById( R.id.wizard_step_header_caption );
								caption.setText( Html.fromHtml( step.index + ". " + step.title ) );
								caption.setTextColor( is_header_enabled ? Color.BLACK : Color.GRAY );

								// List
								nvkJustifyView list = step_view.findViewById( R.id.wizard_step_products_list );
								list.setColumnsAsUsual();
								list.setBackgroundResource( R.drawable.box_white_rounded );
								list.keep_contents = true;
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				ErrorHandler.PrintError( e );
				return false;
			}

			return !is_cancelled;
		}

		/**
		 * Sends the wizard id, the selected step index, the extras, and as "v" the product chosen
		 * in the step just before the selected one in array order. The backward loop finds the
		 * selected step, then stops at the next earlier slot. Example: with steps 1 to 4 and step
		 * 3 selected, step 2's choice is sent; for step 1 no "v" is added.
		 */
		private boolean RequestStep()
		{
			try
			{
				// Clear previous
				view_products.clear();

				// Request
				Map<String, String> params = Remote.GetDefaultNameValuePairs();
				params.put( PARAM_ID, selected_wizard.id );
				params.put( PARAM_STEP, "" + selected_step.index );

				// Pass the selection of the step right before the selected one
				boolean found_last_inclusive = false;
				for ( int pos = selected_wizard.steps.length - 1; pos >= 0; --pos )
				{
					if ( !found_last_inclusive )
					{
						if ( selected_wizard.steps[ pos ].index == selected_step.index )
						{
							found_last_inclusive = true;
						}
					}
					else
					{
						if ( selected_wizard.steps[ pos ].selected_product != null && !Strings.isEmptyOrNull( selected_wizard.steps[ pos ].selected_product.id ) )
						{
							params.put( "v", selected_wizard.steps[ pos ].selected_product.id );
						}

						break;
					}
				}

				// Extra arguments
				if ( DATA_EXTRA != null && DATA_EXTRA.size() > 0 )
				{
					for ( String extra_param : DATA_EXTRA.keySet() )
					{
						if ( extra_param != null )
						{
							params.put( extra_param, DATA_EXTRA.get( extra_param ) );
						}
					}
				}

				String response = RemoteFiles.GetRemoteData( "https://www.store.example/android/wizard.php", params, "ESHOP", new String[] {"v"} );
				if ( is_cancelled )
				{
					return false;
				}

				// Invalid response
				if ( Strings.NullToEmpty( response ).equals( "" ) || Strings.NullToEmpty( response ).equals( "#!DOWNLOADER_ERROR!#" ) || !Remote.isNetworkAvailable() )
				{
					return false;
				}

				// Fill data
				ArrayList<Product> products_list = parseWizardStepXML( response );
				// When parsing yields null or no products, the step's products list is left as it
				// was.
				if ( products_list != null && products_list.size() > 0 )
				{
					selected_step.products.clear();
					selected_step.products.addAll( products_list );

					// Add views
					try
					{
						TextView view = null;
						String previous_category = null;
						int num = 0;

						// Only the list: the redraw in run_result_step clears the rows on the UI thread.
						if ( selected_step.is_last )
						{
							viewProducts.ClearContents();
						}

						for ( Product product : selected_step.products )
						{
							// Step product
							if ( !selected_step.is_last )
							{
								view = (TextView) getActivity().getLayoutInflater().inflate( R.layout.fragment_wizards_step_product, null, false );
								view.setTag( R.string.tag_structure, product );
								view.setTag( R.string.tag_id, product );

								view.setText( product.title );
								view.setTextSize( TypedValue.COMPLEX_UNIT_PX, (int) (DataManager.TEXT_SIZE_MEDIUM * 1.1) );

								view.setOnClickListener( ocl_step_product );

								view_products.add( view );
								continue;
							}

							// Last step products
							else
							{
								// Products grouped by category
								if ( selected_wizard.id.equals( "2" ) )
								{
									// New category
									if ( !Strings.NullToEmpty( previous_category ).equals( product.category ) )
									{
										// Caption of previous category products
										if ( view != null )
										{
											view.setText( Html.fromHtml( previous_category + " <font color=\"red\"><small>(" + num + ")</small></font>" ) );
										}

										view = new TextView( getActivity() );
										view.setText( product.category );
										view.setTextColor( Color.BLACK );
										view.setPadding( Metrics.DIPS_15, Metrics.DIPS_15, 0, Metrics.DIPS_05 );
										Views.SetTextSizeSmallMedium( view );
										view.setTag( R.string.tag_id, TAG_CATEGORY_HEADER );
										// Headers start collapsed, and ocl_category_header flips
										// this flag on each tap.
										view.setTag( R.string.tag_relation, false ); // Collapsed
										view.setOnClickListener( ocl_category_header );
										view.setCompoundDrawablesWithIntrinsicBounds( R.drawable.expand_yellow, 0, 0, 0 );
										view.setCompoundDrawablePadding( Metrics.DIPS_05 );
										viewProducts.AddView( view, 0, 0, true, true );

										// Reset
										num = 0;
									}

									// Caption
									previous_category = product.category;

									// Count
									++num;

									// View
									viewProducts.AddView( GetProductView( product ), 0, false );
								}

								// All other wizards
								else
								{
									viewProducts.AddView( GetProductView( product ) );
								}
							}
						}

						// Last category
						if ( view != null && !Strings.isEmptyOrNull( previous_category ) )
						{
							view.setText( Html.fromHtml( previous_category + " <font color=\"red\"><small>(" + num + ")</small></font>" ) );
						}
					}
					catch (Exception e)
					{
						ErrorHandler.PrintError( e );
						return false;
					}
				}
			}
			catch (Exception e)
			{
				ErrorHandler.PrintError( e );
				return false;
			}

			return !is_cancelled;
		}

		/**
		 * Only raises the flag; the background work stops at its next check, and an already posted
		 * result still runs.
		 */
		public void Cancel()
		{
			is_cancelled = true;
		}
	}
	
	// Parses with android.sax listeners. item holds the wizard currently open so the anonymous
	// listeners can share it. A wizard is added to the list when its element ends. "steps" sizes
	// the step array. Each numbered step element fills slot N-1 with index N, so an element beyond
	// the size, or one before "steps", throws and the parse returns false. Returns false for blank
	// input or any parse error.
	private boolean parseWizardsXML(final String raw_xml)
	{
		// Initialize variables
		wizards = new ArrayList<>();
		final Wizard[] item = new Wizard[1];

		// Check string
		if ( Strings.NullToEmpty( raw_xml ).trim().equals( "" ) )
		{
			Log.e( "PARSER", "EMPTY XML - WIZARDS" );
			return false;
		}
		
		RootElement root = new RootElement("data");
		Element wizardElement = root.getChild( "wizards" ).getChild( "wizard" );

		Element wizardId = wizardElement.getChild( "id" );
		Element wizardTitle = wizardElement.getChild( "title" );
		Element wizardSubtitle = wizardElement.getChild( "subtitle" );

		Element steps = wizardElement.getChild( "steps" );

		// Steps
		Element step1 = wizardElement.getChild( "stept1" );
		Element step2 = wizardElement.getChild( "stept2" );
		Element step3 = wizardElement.getChild( "stept3" );
		Element step4 = wizardElement.getChild( "stept4" );
		Element step5 = wizardElement.getChild( "stept5" );
		Element step6 = wizardElement.getChild( "stept6" );
		Element step7 = wizardElement.getChild( "stept7" );
		Element step8 = wizardElement.getChild( "stept8" );
		Element step9 = wizardElement.getChild( "stept9" );

		// LISTENERS

		// Wizard
		wizardElement.setStartElementListener( new StartElementListener()
		{
			@Override
			public void start(Attributes attributes)
			{
				item[0] = new Wizard();
			}
		} );

		wizardElement.setEndElementListener( new EndElementListener()
		{
			@Override
			public void end()
			{
				if (item[0] != null) wizards.add( item[0] );
			}
		} );

		// --
		wizardId.setEndTextElementListener( new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				item[0].id = Strings.EmptyToNull( body );
				// The printer behaviour, with checkboxes and the basket footer, depends only on
				// the id being "1".
				item[0].is_printers = Strings.NullToEmpty( item[0].id ).equals( "1" );
			}
		} );

		// --
		wizardTitle.setEndTextElementListener( new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				item[0].title = Strings.EmptyToNull( body );
			}
		} );

		// --
		wizardSubtitle.setEndTextElementListener( new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				item[0].subtitle = Strings.EmptyToNull( body );
			}
		} );

		// --
		steps.setEndTextElementListener( new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				if (!Strings.isEmptyOrNull( body ))
				{
					try
					{
						// A non-numeric count is ignored and leaves steps null.
						item[0].steps = new WizardStep[Integer.parseInt( body )];
					}
					catch (Exception e)
					{
						// Ignore convert errors
					}
				}
			}
		} );

		// ---

		step1.setEndTextElementListener( new EndTextElementListener()
		{

			@Override
			public void end(String body)
			{
				item[0].steps[0] = new WizardStep( 1, Strings.EmptyToNull( body ) );
			}
		} );

		step2.setEndTextElementListener( new EndTextElementListener()
		{

			@Override
			public void end(String body)
			{
				item[0].steps[1] = new WizardStep( 2, Strings.EmptyToNull( body ) );
			}
		} );

		step3.setEndTextElementListener( new EndTextElementListener()
		{

			@Override
			public void end(String body)
			{
				item[0].steps[2] = new WizardStep( 3, Strings.EmptyToNull( body ) );
			}
		} );

		step4.setEndTextElementListener( new EndTextElementListener()
		{

			@Override
			public void end(String body)
			{
				item[0].steps[3] = new WizardStep( 4, Strings.EmptyToNull( body ) );
			}
		} );

		step5.setEndTextElementListener( new EndTextElementListener()
		{

			@Override
			public void end(String body)
			{
				item[0].steps[4] = new WizardStep( 5, Strings.EmptyToNull( body ) );
			}
		} );

		step6.setEndTextElementListener( new EndTextElementListener()
		{

			@Override
			public void end(String body)
			{
				item[0].steps[5] = new WizardStep( 6, Strings.EmptyToNull( body ) );
			}
		} );

		step7.setEndTextElementListener( new EndTextElementListener()
		{

			@Override
			public void end(String body)
			{
				item[0].steps[6] = new WizardStep( 7, Strings.EmptyToNull( body ) );
			}
		} );

		step8.setEndTextElementListener( new EndTextElementListener()
		{

			@Override
			public void end(String body)
			{
				item[0].steps[7] = new WizardStep( 8, Strings.EmptyToNull( body ) );
			}
		} );

		step9.setEndTextElementListener( new EndTextElementListener()
		{

			@Override
			public void end(String body)
			{
				item[0].steps[8] = new WizardStep( 9, Strings.EmptyToNull( body ) );
			}
		} );

		// Process
		try
		{
			Xml.parse( raw_xml, root.getContentHandler() );
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError( e );
			return false;
		}

		return true;
	}
	
	// Parses the items/i entries into Products. k sets the id, v sets the title or a
	// pipe-separated category, title and price, and e is handled by its own listener. When an
	// entry ends, those with both a category and an id get images derived from the id if none were
	// set, then their prices fixed. Every entry is added either way. Returns null for blank input
	// or a parse error.
	private ArrayList<Product> parseWizardStepXML(final String raw_xml)
	{
		ArrayList<Product> _current_list = new ArrayList<>();
		final Product[] item = new Product[1];
		
		// Check string
		if ( Strings.NullToEmpty( raw_xml ).trim().equals( "" ) )
		{
			Log.e( "PARSER", "EMPTY XML - WIZARDS" );
			return null;
		}
		
		RootElement root = new RootElement("data");
		
		Element items = root.getChild("items");
		Element data = items.getChild("i");

		// Iteration elements
		Element wizard_title_id = data.getChild("k");
		Element wizard_title = data.getChild("v");

		Element wizard_image_url = data.getChild("e");
		
		// LISTENERS
		data.setStartElementListener(new StartElementListener()
		{
			@Override
			public void start(Attributes attributes)
			{
				item[0] = new Product();
			}
		});

		data.setEndElementListener(new EndElementListener()
		{
			@Override
			public void end()
			{
				if (item[0] != null)
				{
					// Complete items
					if (!Strings.isEmptyOrNull( item[0].category ) && !Strings.isEmptyOrNull( item[0].id ))
					{
						if (item[0].images == null || item[0].images.length <= 0)
						{
							item[0].FixImagesFromId();
						}
						
						item[0].FixFloatPrices();
					}
					
					_current_list.add( item[0] );
				}
			}
		});
		
		// Item data
		wizard_title_id.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				item[0].id = Strings.EmptyToNull( body );
			}
		});

		wizard_image_url.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				if (!Strings.isEmptyOrNull( body ))
				{
					item[0].id = body;
				}
				else
				{
					item[0].SetImageForList();
				}
			}
		});

		wizard_title.setEndTextElementListener(new EndTextElementListener()
		{

			@Override
			public void end(String body)
			{
				if (!Strings.isEmptyOrNull( body ))
				{
					// Only title
					if (!body.contains( "|" ))
					{
						item[0].title = body;
					}

					// Parts
					else
					{
						// The pipe is escaped because split takes a regular expression. Example:
						// "Ink|Black XL|12.50" sets the category "Ink", the title "Black XL" and
						// the price from fixPrice("12.50", true).
						String[] _part = body.split( "\\|" );
						if (_part.length >= 1)
						{
							item[0].category = _part[0];
						}

						if (_part.length >= 2)
						{
							item[0].title = _part[1];
						}

						if (_part.length >= 3)
						{
							item[0].price = DataManager.fixPrice( _part[2], true );
						}
					}
				}
			}
		});
		
		// Process
		try
		{
			Xml.parse( raw_xml, root.getContentHandler() );
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError( e );
			return null;
		}
		
		return _current_list;
	}

	// Skips products with no price or whose price equals the exhausted text. Otherwise it adds one
	// to the basket and opens the basket dialog for it.
	private final View.OnClickListener ocl_add_to_basket = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			try
			{
				// Add to basket method
				Product product = (Product) view.getTag( R.string.tag_structure );
				if ( product != null && product.price != null && !product.price.equals( getString( R.string.exhausted ) ) )
				{
					DataManager.AddToBasket( product );
					new BasketDialog( getActivity(), product );
				}
			}
			catch ( Exception e )
			{
				ErrorHandler.PrintError( e );
			}
		}
	};

	// Opens the product's own link when it has one; otherwise it builds an internal product link
	// from the id, plus the oem when set, and hands it to UrlParser.
	private final View.OnClickListener ocl_product_cell = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			try
			{
				Product product = (Product) view.getTag( R.string.tag_structure );

				// If there is a custom link, process it
				String link = !Strings.isEmptyOrNull( product.link ) ? product.link : "eshopgr://product/id=" + product.id + (Strings.isEmptyOrNull( product.oem ) ? "" : "&oem=" + product.oem);
				UrlParser.ParseLink( link );
			}
			catch ( Exception e )
			{
				ErrorHandler.PrintError( e );
			}
		}
	} ;

	public boolean BackPressed()
	{
		return false;
	}
}

/*
 * Shows the categories in the static grid_items list as a grid whose column count follows
 * orientation and screen size in dp. ManageViews sets up the nvkGridView and attaches a
 * GridAdapter, which reads grid_items directly for its count and rows instead of its own backing
 * list. The adapter's FixSizes recomputes the columns at construction and on every
 * notifyDataSetChanged, and onConfigurationChanged triggers that only while the column count is
 * not fixed. Each row binds an image, title, subtitle and click link; in portrait it also shows a
 * divider, which is hidden on the last row.
 */
package gr.cyravio.eshop.gr.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Views;
import com.galneno.controls.views.nvkGridView;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.statics.ImageDownloader;
import gr.cyravio.eshop.gr.statics.UrlParser;
import gr.cyravio.eshop.gr.structures.Category;
import gr.cyravio.eshop.gr.structures.appFragment;

import java.util.ArrayList;

public class CatalogueFragment extends appFragment
{
	/**
	 * Shared, static source of rows. Filling it and then notifying the adapter refreshes the grid.
	 */
	public static ArrayList<Category> grid_items = new ArrayList<>();

	private View				viewBase;
	private nvkGridView	viewGrid;
	private GridAdapter	gridAdapter;

	public CatalogueFragment() { super(); }

	@Override
	public void StoreAndDestroy()
	{
		// The adapter is detached from the grid before the references are dropped.
		if( viewGrid != null ) viewGrid.setAdapter( null );
		viewBase		= null;
		viewGrid		= null;
		gridAdapter	= null;
	}

	@Override
	public void OnFinish()
	{
		super.OnFinish();

		StoreAndDestroy();
	}

	@Override
	public void SetInitialArguments( Bundle arguments )
	{
		SetBackstack( "catalogue", Strings.getString( R.string.catalogue_fragment_title ), "eshopgr://catalogue", true );
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		super.onCreateView( inflater, container, savedInstanceState );

		try
		{
			viewBase = inflater.inflate( R.layout.fragment_catalogue, container, false );
		}
		catch( Exception error ) { ErrorHandler.PrintError( error ); }

		ManageViews();

		return viewBase;
	}

	private void ManageViews()
	{
		try
		{
			viewGrid = viewBase.findViewById( R.id.fragment_grid );
			viewGrid.style = nvkGridView.STYLE.WRAP_CONTENTS;
			viewGrid.extraHeight = Metrics.DIPS_10;
			// The list argument is null, and the adapter does not use it.
			gridAdapter = new GridAdapter( getActivity(), R.layout.fragment_catalogue_grid_item_portrait, null );
			viewGrid.setAdapter( gridAdapter );
		}
		catch( Exception error ) { ErrorHandler.PrintError( error ); }
	}

	@Override
	public void onConfigurationChanged( Configuration newConfig )
	{
		super.onConfigurationChanged( newConfig );

		if( gridAdapter != null ) gridAdapter.onConfigurationChanged();
	}

	public boolean BackPressed() { return false; }

	private class GridAdapter extends ArrayAdapter<Category>
	{
		private int				layoutId;
		private boolean			isPortrait		= false;
		/**
		 * fixed_columns becomes nonzero once portrait and landscape produce the same column count;
		 * after that, sizing is never recalculated.
		 */
		private int				lastPosition, image_width, fixed_columns = 0;
		private LayoutInflater	layoutInflater;

		public GridAdapter( Context context, int layoutId, ArrayList<Category> arrayList )
		{
			// The superclass gets an empty list; getCount and getView use grid_items instead.
			super( context, layoutId, new ArrayList<>() );

			try
			{
				layoutInflater = (LayoutInflater)getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
				// The image width is capped at a third of the screen's smaller dimension. With a
				// minimum dimension of 1080, the cap is 360 unless the dimension resource is
				// smaller.
				image_width = Math.min( Metrics.screenMinDimension / 3, (int)getResources().getDimension( R.dimen.catalogue_grid_item_image_width ) );
				// fixed_columns is still 0 during construction, so FixSizes sets the initial
				// column count.
				if( fixed_columns > 0 ) try { viewGrid.setNumColumns( fixed_columns ); } catch( Exception error ) {}
				else FixSizes();
			}
			catch( Exception error ) { ErrorHandler.PrintError( error ); }
		}

		public void onConfigurationChanged()
		{
			if( fixed_columns == 0 ) notifyDataSetChanged();
		}

		@Override public int getCount() { return grid_items != null ? grid_items.size() : 0; }

		private void FixSizes()
		{
			try
			{
				// This early return also skips the updates to isPortrait, lastPosition and
				// layoutId below.
				if( fixed_columns > 0 ) return;

				Metrics.getDisplayMetrics();

				int current = GetColumns( Metrics.isPortrait );
				int portrait = GetColumns( true );
				int landscape = GetColumns( false );
				// GetColumns always returns 1 for portrait, so the count is fixed only when
				// landscape is also 1. A 411 by 731 dp phone fixes it at 1; an 800 by 1280 tablet
				// gets 3 in landscape and stays unfixed.
				fixed_columns = portrait > 0 && portrait == landscape ? portrait : 0;

				viewGrid.setNumColumns( current );
			}
			catch( Exception error ) { ErrorHandler.PrintError( error ); }

			isPortrait = Metrics.isPortrait;
			// Records the last row index so getView can hide its divider; the value is -1 when the
			// list is null.
			lastPosition = grid_items == null ? -1 : grid_items.size() - 1;
			layoutId = R.layout.fragment_catalogue_grid_item_portrait;
		}

		private int GetColumns( boolean isPortrait )
		{
			final int	width	= Metrics.screenWidthDp;
			final int	height	= Metrics.screenHeightDp;
			// The size is the shorter side for portrait and the longer side for landscape; the
			// thresholds below are in dp.
			int			size	= isPortrait ? Math.min( width, height ) : Math.max( width, height );
			if( isPortrait ) return 1;
			if( size <= 800 ) return Metrics.isTablet ? 1 : 1;
			if( size <= 1024 ) return Metrics.isTablet ? 2 : 2;
			if( size <= 2048 ) return Metrics.isTablet ? 3 : 3;
			return 4;
		}

		@Override public void notifyDataSetChanged() { FixSizes(); super.notifyDataSetChanged(); }

		@Override
		public View getView( int position, View convertView, ViewGroup parent )
		{
			View convertedView = convertView;

			try
			{
				Category category = grid_items.get( position );

				// A recycled view brings its holder back through the tag, which skips the
				// findViewById lookups.
				Category.ViewHolder holder = convertedView == null ? new Category.ViewHolder() : (Category.ViewHolder)convertedView.getTag( R.string.tag_viewholder );

				if( convertedView == null )
				{
					convertedView = layoutInflater.inflate( layoutId, parent, false );
					holder.viewImage	= convertedView.findViewById( R.id.catalogue_grid_item_image );
					holder.viewTitle	= convertedView.findViewById( R.id.catalogue_grid_item_title );
					holder.viewSubtitle	= convertedView.findViewById( R.id.catalogue_grid_item_subtitle );
					// The divider is looked up only in portrait; in landscape holders it stays
					// null.
					holder.viewDivider	= isPortrait ? convertedView.findViewById( R.id.catalogue_grid_item_divider ) : null;
					Views.SetWidth( holder.viewImage, image_width );
				}

				convertedView.setTag( R.string.tag_viewholder, holder );

				// An image URL takes precedence over a resource id. If neither is set, no image is
				// requested.
				if( category.image != null ) ImageDownloader.DownloadImage( category.image, holder.viewImage, 0, true );
				else if( category.image_resource != 0 ) ImageDownloader.DownloadImage( category.image_resource, holder.viewImage, 0, true );

				holder.viewTitle.setText( category.title );
				holder.viewSubtitle.setText( category.subtitle );

				// An empty link sets a null listener, so a recycled view does not keep the
				// previous row's click.
				convertedView.setOnClickListener( Strings.isEmptyOrNull( category.link )
						? null
						: v -> { try { UrlParser.ParseLink( category.link ); } catch( Exception error ) { ErrorHandler.PrintError( error ); } }
				);

				if( !isPortrait ) return convertedView;

				// Hides the divider under the last row only; the catch absorbs a holder whose
				// divider is null.
				try { holder.viewDivider.setVisibility( position == lastPosition ? View.GONE : View.VISIBLE ); } catch( Exception ignored ) {}
			}
			catch( Exception error ) { ErrorHandler.PrintError( error ); }

			return convertedView;
		}
	}
}

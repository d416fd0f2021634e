/*
 * Lists the banners in DataManager.associatedApps as tappable rows, each with an image, an HTML
 * title and an optional background colour. onAttach leaves the screen when the list is missing or
 * empty. onCreateView shows the loading dialog, inflates the layout, builds one row per banner in
 * ManageViews, then dismisses the dialog. Tapping a row hands the banner's link to UrlParser.
 */
package gr.cyravio.eshop.gr.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Views;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.dialogs.LoadingDialog;
import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.statics.FragmentNavigator;
import gr.cyravio.eshop.gr.statics.ImageDownloader;
import gr.cyravio.eshop.gr.statics.UrlParser;
import gr.cyravio.eshop.gr.structures.ApplicationClass;
import gr.cyravio.eshop.gr.structures.Banner;
import gr.cyravio.eshop.gr.structures.appFragment;

public class AssociatedAppsFragment extends appFragment
{
	private View viewBase;

	public AssociatedAppsFragment() { super(); }

	public boolean BackPressed() { return false; }

	@Override public void StoreAndDestroy()
	{
		viewBase = null;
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
		SetBackstack( "associated_apps", ApplicationClass.context.getString( R.string.associated_apps_fragment_title ), "eshopgr://associated_apps", true );
	}

	@Override
	public void onAttach( Activity activity )
	{
		super.onAttach( activity );

		// A null or empty list leaves nothing to show, so the fragment pops itself off the
		// navigator straight away.
		if( DataManager.associatedApps == null || DataManager.associatedApps.size() <= 0 ) FragmentNavigator.popBack();
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		super.onCreateView( inflater, container, savedInstanceState );

		// The rows are built synchronously between Show and Dismiss; images arrive later through
		// ImageDownloader.
		LoadingDialog.Show();

		try
		{
			viewBase = inflater.inflate( R.layout.fragment_associated_apps, container, false );
		}
		catch( Exception error ) { ErrorHandler.PrintError( error ); }

		ManageViews( inflater );

		LoadingDialog.Dismiss();

		return viewBase;
	}

	private void ManageViews( LayoutInflater inflater )
	{
		try
		{
			LinearLayout viewList = viewBase.findViewById( R.id.associated_apps_list );
			// Clearing the list first keeps a rebuild from duplicating rows.
			viewList.removeAllViews();

			for( Banner banner : DataManager.associatedApps )
			{
				// Inflated without attaching; the row is added next with match-width, wrap-height
				// params.
				ViewGroup		viewGroup	= (ViewGroup)inflater.inflate( R.layout.fragment_associated_apps_item, viewList, false );
				ImageView		viewImage	= viewGroup.findViewById( R.id.item_image );
				TextView		viewText	= viewGroup.findViewById( R.id.item_text );

				viewList.addView( viewGroup, Views.newLayoutParams_Match_Wrap() );

				ImageDownloader.DownloadImage( banner.image, viewImage, 0, true );

				// Titles may carry HTML markup, which Html.fromHtml renders into styled text.
				viewText.setText( Html.fromHtml( banner.title ) );

				// Link errors are caught and logged, so a bad link does not crash the tap.
				viewGroup.setOnClickListener( view -> { try { UrlParser.ParseLink( banner.link ); } catch( Exception error ) { ErrorHandler.PrintError( error ); } });

				// A back_color of -1 keeps the layout's own background.
				if( banner.back_color != -1 ) viewGroup.setBackgroundColor( banner.back_color );
			}
		}
		catch( Exception error ) { ErrorHandler.PrintError( error ); }
	}
}

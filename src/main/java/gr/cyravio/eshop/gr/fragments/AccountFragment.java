/*
 * Shows an editable account screen that works on a private copy of the stored user, then either
 * saves that copy locally or sends it to the server before leaving. onCreate reads
 * DataManager.user from shared preferences and clones it into the user field, so edits do not
 * reach the shared object until a server update succeeds. onCreateView inflates the layout,
 * registers a login/logout observer and calls ManageViews, which fills the scroll view with a
 * CheckoutUserDetails form and wires the save and cancel footer buttons. The is_registration flag
 * from the initial arguments changes the save label and is passed to the form and to the server
 * update.
 */
package gr.cyravio.eshop.gr.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.galneno.controls.objects.Result;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Threads;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.dialogs.LoadingDialog;
import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.statics.FragmentNavigator;
import gr.cyravio.eshop.gr.structures.ApplicationClass;
import gr.cyravio.eshop.gr.structures.User;
import gr.cyravio.eshop.gr.structures.appFragment;

public class AccountFragment extends appFragment
{
	/**
	 * Stays false unless the initial arguments bundle carries the "is_registration" key.
	 */
	private boolean is_registration;

	private View				viewBase;
	/**
	 * Working copy edited by the form; it is copied back into DataManager.user only after a
	 * successful server update.
	 */
	private User				user;

	public AccountFragment() { super(); }

	@Override
	public void StoreAndDestroy()
	{
		// Clearing user makes the next onCreate or ManageViews reload it from shared preferences,
		// so unsaved edits are dropped.
		viewBase	= null;
		user		= null;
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
		if( arguments != null && arguments.containsKey( "is_registration" ) ) is_registration = arguments.getBoolean( "is_registration" );

		SetBackstack( "account", ApplicationClass.context.getString( R.string.account_fragment_title ), "eshopgr://account", true );
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// Skips the reload when a copy already exists, so edits already held in it are kept.
		if( user == null )
		{
			DataManager.user.ReadFromSharedPreferences();
			( user = new User() ).CloneFrom( DataManager.user );
		}
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		super.onCreateView( inflater, container, savedInstanceState );

		try
		{
			viewBase = inflater.inflate( R.layout.fragment_account, container, false );
		}
		catch( Exception error ) { ErrorHandler.PrintError( error ); }

		// On login the copy is re-cloned from the shared user, and on logout it becomes a blank
		// User. The views are rebuilt only while this fragment is the navigator's current
		// fragment.
		DataManager.user.AddObserver( "account", new User.Events() {
			@Override public void LoggedIn( User user ) { AccountFragment.this.user = new User(); AccountFragment.this.user.CloneFrom( DataManager.user ); if( FragmentNavigator.currentFragment instanceof AccountFragment ) AccountFragment.this.ManageViews(); }
			@Override public void LoggedOut()			{ AccountFragment.this.user = new User(); if( FragmentNavigator.currentFragment instanceof AccountFragment ) AccountFragment.this.ManageViews(); }
		});

		ManageViews();

		return viewBase;
	}

	@Override
	public void onViewCreated( View view, Bundle savedInstanceState )
	{
		super.onViewCreated( view, savedInstanceState );
	}

	private void ManageViews()
	{
		try
		{
			ScrollView scroll = viewBase.findViewById( R.id.account_scroll );

			// Covers a call made after StoreAndDestroy cleared the copy.
			if( user == null )
			{
				DataManager.user.ReadFromSharedPreferences();
				( user = new User() ).CloneFrom( DataManager.user );
			}

			// The form gets the working copy itself, so field edits land in user.
			final CheckoutUserDetails details = new CheckoutUserDetails( getActivity(), user, true, is_registration, null );
			// Clearing first means a rebuild triggered by login or logout replaces the form
			// instead of stacking a second one.
			scroll.removeAllViews();
			scroll.addView( details );

			TextView viewSave = viewBase.findViewById( R.id.account_footer_save );
			viewSave.setText( is_registration ? R.string.account_footer_register : R.string.account_footer_save );
			viewSave.setOnClickListener( view -> {
				try
				{
					if( details.ValidateFragmentData() )
					{
						// A guest who is not registering only saves locally, with no network call.
						// Registration or a logged-in user goes through UpdateServer on a
						// background thread. On success it saves locally, updates DataManager.user
						// and pops back; on failure only the dialog closes and the screen stays
						// open.
						if( !user.isLoggedIn && !is_registration )
						{
							user.SaveToSharedPreferences();
							Toast.makeText( getActivity(), R.string.account_footer_save_completed, Toast.LENGTH_SHORT ).show();
							FragmentNavigator.popBack();
						}
						else
						{
							LoadingDialog.Show();
							Threads.RunOnBackground( () -> user.UpdateServer( is_registration, null, new Result( (result)-> { LoadingDialog.Dismiss(); if( result.GetSuccess() ) { user.SaveToSharedPreferences(); DataManager.user.CloneFrom( user ); FragmentNavigator.popBack(); } })));
						}
					}
				}
				catch( Exception error ) { ErrorHandler.PrintError( error ); }
			});

			View viewCancel = viewBase.findViewById( R.id.account_footer_cancel );
			viewCancel.setOnClickListener( view -> FragmentNavigator.popBack() );

			try { viewBase.findViewById( R.id.account_header_right_shadow ).setVisibility( Metrics.isPortrait ? View.INVISIBLE : View.VISIBLE ); } catch( Exception error ) { ErrorHandler.PrintError( error ); }
			FixViews( Metrics.isPortrait );
		}
		catch( Exception error ) { ErrorHandler.PrintError( error ); }
	}

	@Override
	public void onConfigurationChanged( Configuration newConfig )
	{
		super.onConfigurationChanged( newConfig );

		// Portrait is derived from the dp sizes: 411 by 731 gives true, which hides the right
		// header shadow, while 731 by 411 shows it.
		FixViews( newConfig.screenWidthDp < newConfig.screenHeightDp );
	}

	private void FixViews( boolean isPortrait )
	{
		try { viewBase.findViewById( R.id.account_header_right_shadow ).setVisibility( isPortrait ? View.INVISIBLE : View.VISIBLE ); } catch( Exception error ) { ErrorHandler.PrintError( error ); }
	}
}

/*
 * Shows the signed-in user's orders as collapsible groups, one per status. onCreateView picks a
 * path: signed out gives an empty list, an empty or stale cache triggers a background request, and
 * otherwise the cached orders are rebuilt. A request posts the user's credentials to the orders
 * endpoint, parseXML fills the static orders list through SAX element listeners, and FillList
 * builds a detached view tree on the background thread before swapping it into viewList on the UI
 * thread. The static orders list and last_check act as a cache that outlives any single fragment
 * instance.
 */
package gr.cyravio.eshop.gr.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.Animations;
import com.galneno.controls.statics.Dates;
import com.galneno.controls.statics.Dialogs;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.statics.Views;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.dialogs.LoadingDialog;
import gr.cyravio.eshop.gr.dialogs.LoginDialog;
import gr.cyravio.eshop.gr.dialogs.SearchOrderDialog;
import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.statics.FragmentNavigator;
import gr.cyravio.eshop.gr.statics.GAnalytics;
import gr.cyravio.eshop.gr.statics.RemoteFiles;
import gr.cyravio.eshop.gr.statics.UrlParser;
import gr.cyravio.eshop.gr.structures.Order;
import gr.cyravio.eshop.gr.structures.Product;
import gr.cyravio.eshop.gr.structures.User;
import gr.cyravio.eshop.gr.structures.appFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class OrdersFragment extends appFragment {

	/**
	 * Inflated root of the fragment; run_manage_views, FillList's UI step and the footer helpers
	 * all look up child views through it.
	 */
	private View viewBase;
	private LinearLayout viewList;

	/**
	 * Shared by every instance of this fragment. Code here reassigns it rather than clearing it,
	 * and FillList, ManageFooter and ManageBackground read it.
	 */
	private static ArrayList<Order> orders;
	/**
	 * Time of the last successful parse, in milliseconds; onCreateView compares it with the
	 * current time to decide whether to fetch again.
	 */
	private static long last_check;

	@Override
	public void StoreAndDestroy() {
		// Only the view references are dropped; the static orders cache stays so the next
		// onCreateView can reuse it.
		viewBase=null;
		viewList=null;
	}
	
	@Override
	public void OnFinish() {
		super.OnFinish();
		StoreAndDestroy();
	}

	@Override
	public void SetInitialArguments(Bundle arguments) {
		SetBackstack("orders",Strings.getString(R.string.orders_fragment_title),"eshopgr://orders", true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		try {
			viewBase=inflater.inflate(R.layout.fragment_orders, container, false);
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}

		// OBSERVE THE USER SO THAT WE CAN REFRESH ON BACKGROUND
		DataManager.user.AddObserver("orders", new User.Events() {
			@Override
			public void LoggedIn(User user) {
				if (FragmentNavigator.currentFragment instanceof OrdersFragment)
					RequestOrders();
			}

			@Override
			public void LoggedOut() {
				if (FragmentNavigator.currentFragment instanceof OrdersFragment)
					RequestOrders();
			}});

		// run_manage_views reads viewBase, so it depends on the inflate above having produced a
		// view.
		Threads.RunOnUI(run_manage_views);
		// Signed out: the cache is emptied and last_check is reset to 0, so the next signed-in
		// visit always counts as stale and fetches.
		if(DataManager.user==null || !DataManager.user.isLoggedIn) {
			orders=new ArrayList<Order>();
			last_check=0;
		} else if(orders==null || orders.size()<=0 || System.currentTimeMillis()-last_check>1800000) {
			Threads.RunOnBackground(run_bg_request_orders);
		} else {
			// The cached path still shows the loading dialog, because FillList dismisses it when
			// its UI step finishes.
			LoadingDialog.Show();
			Threads.RunOnBackground(new Runnable() {public void run() {FillList(false);}});
		}
		
		return viewBase;
	}
	
	/**
	 * Sets the visibility of the login prompts, binds the footer buttons and clears viewList so
	 * old rows disappear until FillList supplies new ones; the request runnable also reruns it
	 * when the user is signed out.
	 */
	private final Runnable run_manage_views=new Runnable() {public void run() {
		try {
			viewList=(LinearLayout)viewBase.findViewById(R.id.orders_list);
			viewBase.findViewById(R.id.orders_show_login).setVisibility(!DataManager.user.isLoggedIn?View.VISIBLE: View.GONE);
			viewBase.findViewById(R.id.orders_must_login).setVisibility(DataManager.user.isLoggedIn?View.GONE:View.VISIBLE);
			ManageFooter();

			// BIND VIEWS
			viewBase.findViewById(R.id.orders_show_login).setOnClickListener(new View.OnClickListener(){public void onClick(View v) {try {
				new LoginDialog(getActivity()).Show();
			} catch (Exception e) {ErrorHandler.PrintError(e);}}});

			viewBase.findViewById(R.id.orders_sort).setOnClickListener(new View.OnClickListener(){public void onClick(View v) {
				// Flipping the sort flag stores the preference and rebuilds from the cached
				// orders, with no network request.
				PreferencesFragment.ORDERS_DATE_ASC=!PreferencesFragment.ORDERS_DATE_ASC;
				PreferencesFragment.StoreOrdersPreferences();
				LoadingDialog.Show();
				Threads.RunOnBackground(new Runnable() {public void run() {
					FillList(false);
				}});
			}});

			viewBase.findViewById(R.id.orders_refresh).setOnClickListener(new View.OnClickListener(){public void onClick(View v) {
				RequestOrders();
			}});

			viewBase.findViewById(R.id.orders_search).setOnClickListener(new View.OnClickListener(){public void onClick(View v) {try {
				new SearchOrderDialog(getActivity());
			} catch (Exception e) {ErrorHandler.PrintError(e);}}});

			viewList.removeAllViews();

			// On screens whose smaller side is 480 or less, the footer buttons lose their icons;
			// the change is posted to the view so it runs later on the UI thread.
			if(Metrics.screenMinDimension<=480) {
				viewBase.post(new Runnable() {
					@Override
					public void run() {
						try {
							((TextView)viewBase.findViewById(R.id.orders_sort)).setCompoundDrawables(null,null,null,null);
							((TextView)viewBase.findViewById(R.id.orders_refresh)).setCompoundDrawables(null,null,null,null);
							((TextView)viewBase.findViewById(R.id.orders_search)).setCompoundDrawables(null,null,null,null);
						} catch (Exception e) {
							ErrorHandler.PrintError(e);
						}
					}
				});
			}

			ManageBackground();

		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}
	}};
	
	/**
	 * Returns early while orders is still null, before any request has set it; otherwise sort and
	 * refresh are shown only when there is at least one order.
	 */
	private void ManageFooter() {try {if(orders==null) return;

		viewBase.findViewById(R.id.orders_sort).setVisibility(orders.size()>0?View.VISIBLE:View.GONE);
		viewBase.findViewById(R.id.orders_refresh).setVisibility(orders.size()>0?View.VISIBLE:View.GONE);

	} catch (Exception e) {ErrorHandler.PrintError(e);}}
	
	private void ManageBackground() {try {
		// The background image stands in for the list whenever there are no orders, including when
		// orders is null.
		viewBase.findViewById(R.id.orders_bg).setVisibility(orders!=null && orders.size()>0?View.GONE:View.VISIBLE);
	} catch (Exception e) {ErrorHandler.PrintError(e);}} 
	
	public void RequestOrders() {
		Threads.RunOnBackground(run_bg_request_orders);
	}
	
	/**
	 * orders is replaced with an empty list first, so a failed fetch leaves no stale orders
	 * behind. The email is always sent and the password only when set. A Facebook token takes
	 * precedence over a Google one, so with both present the provider sent is facebook.
	 */
	private final Runnable run_bg_request_orders=new Runnable() {public void run() {
		orders=new ArrayList<Order>();
		if(DataManager.user.isLoggedIn) {
			LoadingDialog.Show();
			
			Map<String,String> params = Remote.GetDefaultNameValuePairs();
			
			params.put("email",Strings.NullToEmpty(DataManager.user.username));
			if(!Strings.isEmptyOrNull(DataManager.user.password)) {
				params.put("password", DataManager.user.password);
			}
			if(!Strings.isEmptyOrNull(DataManager.user.fb_access_token)) {
				params.put("provider", "facebook");
				params.put("providerid", Strings.NullToEmpty(DataManager.user.fb_user_id));
				params.put("token", Strings.NullToEmpty(DataManager.user.fb_access_token));
			} else if(!Strings.isEmptyOrNull(DataManager.user.google_access_token)) {
				params.put("provider", "google");
				params.put("providerid", Strings.NullToEmpty(DataManager.user.google_user_id));
				params.put("token", Strings.NullToEmpty(DataManager.user.google_access_token));
			}
			
			String dat=RemoteFiles.GetRemoteData("https://www.storefront.example/android/orders.php",params);
			// An empty reply, the downloader error marker or no network all count as failure: the
			// loader is dismissed and a message box pops the fragment off the back stack when it
			// is closed. last_check is left unchanged.
			if(Strings.isEmptyOrNull(dat) || Strings.IsEqual(dat,"#!DOWNLOADER_ERROR!#") || !Remote.isNetworkAvailable()) {
				LoadingDialog.Dismiss();
				Threads.RunOnUI(new Runnable() {public void run() {
					Dialogs.DressedMessageBox(getActivity(), R.layout.dialog_message_box, R.string.network_check_connection, R.string.network_no_network, new Dialogs.OnDialogDismissed() {public void onDismiss() {
						FragmentNavigator.popBack();
					}});
				}});
				return;
			}
			
			// PARSE IT
			boolean success=parseXML(dat);
			// Only a successful parse refreshes the timestamp; a failed one makes FillList pop
			// back.
			if(success) last_check=System.currentTimeMillis();

			// TOTAL FAILED
			FillList(!success);
		} else {
			// When signed out, the views are simply refreshed to show the login prompt.
			Threads.RunOnUI(run_manage_views);
		}
	}};
	
	/**
	 * Runs on background threads, hence the looper preparation before views are created. The list
	 * is built in a detached LinearLayout and handed to the UI thread at the end.
	 */
	private void FillList(final boolean total_failed) {
		Threads.PrepareLooper();
		// Any error while building the list is treated as a total failure
		boolean failed=true;
		LinearLayout view_deals=null;
		try {
			final LayoutInflater li=(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view_deals=new LinearLayout(getActivity());

			view_deals.setOrientation(LinearLayout.VERTICAL);
			
			if(orders!=null) {

				GAnalytics.SetTrackerDimension(2, orders.size()>0?"Returning":"New");
				GAnalytics.SetTrackerDimension(3, orders.size()+"");

				// Sorting by status first puts orders with the same status next to each other, and
				// the grouping below relies on that. A new header starts whenever the status
				// changes, so statuses A, A, B produce two headers, and a null status is compared
				// as an empty one.
				Collections.sort(orders, PreferencesFragment.ORDERS_DATE_ASC?Order.SortByStatusAndDateAsc:Order.SortByStatusAndDateDesc);
				String last_status=null;
				LinearLayout view_group=null;
				for (final Order next : orders) {
					// A total failure adds no rows, and failed stays true, so the UI step pops
					// back.
					if(total_failed) break;
					
					if(view_group==null || !Strings.NullToEmpty(next.status).equals(Strings.NullToEmpty(last_status))) {
						final TextView view_status=new TextView(getActivity());
						view_deals.addView(view_status, Views.newLayoutParams_Match_Wrap());
						view_status.setText(next.GetStatusGroup());
						view_status.setTextColor(Color.BLACK);
						view_status.setTextSize(TypedValue.COMPLEX_UNIT_PX, DataManager.TEXT_SIZE_MEDIUM);
						view_status.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.collapse, 0);
						view_status.setPadding(Metrics.DIPS_05, Metrics.DIPS_15, Metrics.DIPS_05, Metrics.DIPS_05);
						view_status.setOnClickListener(new View.OnClickListener(){public void onClick(View v) {try {
							// The group is found by the status tag set below. A measured height
							// above 0 means it is expanded, so it animates to 0 and the header
							// shows the count, e.g. "Status (3)" for three orders. Otherwise it
							// animates back to WRAP_CONTENT, and the height is set explicitly once
							// the animation ends.
							final ViewGroup group=(ViewGroup)viewList.findViewWithTag(next.status);
							final boolean show=group.getMeasuredHeight()>0;
							Animations.AnimateHeight(group, show?0:LayoutParams.WRAP_CONTENT, 500,new Animations.AnimationFinished(){
								public void onFinished() {try {
									if(!show) Views.SetHeight(group,LayoutParams.WRAP_CONTENT);
								} catch (Exception e) {/*IGNORE THE ERROR*/}}});
							view_status.setCompoundDrawablesWithIntrinsicBounds(0, 0, show?R.drawable.expand:R.drawable.collapse,0);
							view_status.setText(next.GetStatusGroup()+(show?" ("+group.getChildCount()+")":""));
						} catch (Exception e) {ErrorHandler.PrintError(e);}}});
					
						view_group=new LinearLayout(getActivity());
						view_deals.addView(view_group,Views.newLayoutParams_Match_Wrap());
						view_group.setOrientation(LinearLayout.VERTICAL);
						view_group.setBackgroundResource(R.drawable.box_white_rounded);
						view_group.setPadding(Metrics.DIPS_10, Metrics.DIPS_10, Metrics.DIPS_10, Metrics.DIPS_10);
						view_group.setTag(next.status);
					}
					last_status=next.status;
						
					// ADD THE VIEW
					final View view = li.inflate(R.layout.fragment_orders_item, view_group, false);
					view_group.addView(view, Views.newLayoutParams_Match_Wrap());
					((TextView)view.findViewById(R.id.fragment_orders_item_date)).setText(Dates.YYYY_MM_DD_HH_MM_SS__To__DD_MM_YYYY_HH_MM_SS(next.date_fixed));
					((TextView)view.findViewById(R.id.fragment_orders_item_code)).setText(next.id);
					((TextView)view.findViewById(R.id.fragment_orders_item_total_quantity)).setText(Html.fromHtml(getString(R.string.fragment_orders_item_total_quantity).replace("#TOTAL_COST#", Strings.NullToEmpty(DataManager.fixPrice(String.valueOf(next.products_cost), false))).replace("#TOTAL_QUANTITY#", next.total_quantity+"")));
					// The divider appears from the second row of a group onward, so the first row
					// has none.
					view.findViewById(R.id.fragment_orders_item_divider).setVisibility(view_group.getChildCount()>1?View.VISIBLE:View.GONE);
					
					// EVENTS
					view.setOnClickListener(new View.OnClickListener(){public void onClick(View v) {try {
						// A tap opens the order through the app's deep-link parser; a long press
						// copies the order id instead.
						UrlParser.ParseLink("eshopgr://order/id="+next.id);
					} catch (Exception e) {ErrorHandler.PrintError(e);}}});
					view.setOnLongClickListener(new View.OnLongClickListener() {public boolean onLongClick(View v) {
						if(next!=null) {
							next.CopyId();
						}
						return true;
					}});
				}
			}
			// Reached only when nothing above threw, so any exception while building leaves failed
			// true.
			failed=total_failed;
			
		} catch(Exception e) {
			ErrorHandler.PrintError(e);
		}
		
		try {
		final boolean show_failed=failed;
		final LinearLayout view_list=view_deals;
		// The swap into viewList and any back navigation happen on the UI thread, which owns the
		// attached views.
		Threads.RunOnUI(new Runnable() {public void run() {

			// TOTAL FAILED
			if(show_failed) {
				LoadingDialog.Dismiss();
				FragmentNavigator.popBack();
				return;
			}
			
			// NO FAIL
			try {
				viewBase.findViewById(R.id.orders_show_login).setVisibility(!DataManager.user.isLoggedIn?View.VISIBLE: View.GONE);
				viewBase.findViewById(R.id.orders_must_login).setVisibility(!DataManager.user.isLoggedIn?View.VISIBLE:View.GONE);
				viewBase.findViewById(R.id.orders_no_data).setVisibility(orders==null || orders.size()==0?View.VISIBLE: View.GONE);
				ManageFooter();

				if(view_list!=null) {

					// ADD THE VIEW
					if(view_list.getParent()!=null) ((ViewGroup)view_list.getParent()).removeView(view_list);
					viewList.removeAllViews();
					viewList.addView(view_list, Views.newLayoutParams_Match_Wrap());
				}
	 			
				ManageBackground();
			} catch (Exception e) {
				ErrorHandler.PrintError(e);
			}
			
			LoadingDialog.Dismiss();
		}});
	} catch (Exception e) {
		ErrorHandler.PrintError(e);
	}}
	
	/**
	 * Starts from a fresh list and returns false for blank input or any parse exception; after a
	 * mid-document error, orders keeps the orders completed before it. The expected shape is
	 * orders/order with date, code, status and items/item holding code, title, quantity, price and
	 * max_quantity.
	 */
	private boolean parseXML(String xml) {
		orders=new ArrayList<Order>();
		
		if(Strings.NullToEmpty(xml).trim().equals("")) {
			Log.e("PARSER", "EMPTY XML - ORDERS");
			return false;
		}
		
		// Single-element arrays let the anonymous listeners replace the current order and product,
		// which a plain local variable would not allow.
		final Order[] CurrentOrder={null};
		final Product[] CurrentProduct={null};

		RootElement root = new RootElement("orders");
		Element order=root.getChild("order");
		Element date=order.getChild("date");
		Element code=order.getChild("code");
		Element status=order.getChild("status");
		Element items=order.getChild("items");
		Element item=items.getChild("item");
		Element item_code=item.getChild("code");
		Element title=item.getChild("title");
		Element quantity=item.getChild("quantity");
		Element price=item.getChild("price");
		Element max_quantity=item.getChild("max_quantity");
		
		// ORDER
		order.setStartElementListener(new StartElementListener(){public void start(Attributes attributes) {CurrentOrder[0]=new Order();}});
		// The date is normalised only once the whole order has been read, just before the order is
		// added to the list.
		order.setEndElementListener(new EndElementListener(){public void end() { if(CurrentOrder[0]!=null) {
			CurrentOrder[0].FixDate();
			orders.add(CurrentOrder[0]);
		}}});
		code.setEndTextElementListener(new EndTextElementListener(){ public void end(String body) { CurrentOrder[0].id=Strings.EmptyToNull(body); }});
		date.setEndTextElementListener(new EndTextElementListener(){ public void end(String body) { CurrentOrder[0].date=Strings.EmptyToNull(body); }});
		status.setEndTextElementListener(new EndTextElementListener(){ public void end(String body) { CurrentOrder[0].status=Strings.EmptyToNull(body); }});
		
		// ITEM
		item.setStartElementListener(new StartElementListener(){public void start(Attributes attributes) {CurrentProduct[0]=new Product();}});
		// The product list is created on the first item, so an order with no items keeps a null
		// products list.
		item.setEndElementListener(new EndElementListener(){public void end() { if(CurrentProduct[0]!=null) {
			if(CurrentOrder[0].products==null) {
				CurrentOrder[0].products=new ArrayList<Product>();
			}
			CurrentProduct[0].FixFloatPrices();
			CurrentOrder[0].products.add(CurrentProduct[0]);
		}}});
		item_code.setEndTextElementListener(new EndTextElementListener(){ public void end(String body) { CurrentProduct[0].id=Strings.EmptyToNull(body); }});
		title.setEndTextElementListener(new EndTextElementListener(){ public void end(String body) { CurrentProduct[0].title=Strings.EmptyToNull(body); }});
		// A quantity that fails to parse leaves the product's existing value. The order's total
		// quantity and cost are then updated from the product's values at this moment.
		quantity.setEndTextElementListener(new EndTextElementListener(){ public void end(String body) { if(!Strings.isEmptyOrNull(body)) try {CurrentProduct[0].quantity=Integer.parseInt(body);} catch (Exception e) {/*DO NOTHING*/}
			CurrentOrder[0].total_quantity+=CurrentProduct[0].quantity;
			CurrentOrder[0].products_cost+=(CurrentProduct[0].float_price*CurrentProduct[0].quantity);
		}});
		// Like the quantity listener, this adds price times quantity using whatever the product
		// holds at this moment, so the order of the two elements in the XML affects the total.
		price.setEndTextElementListener(new EndTextElementListener(){ public void end(String body) { 
			CurrentProduct[0].price=Strings.EmptyToNull(body);
			if(CurrentProduct[0].price!=null) CurrentProduct[0].float_price=DataManager.PriceToFloat(CurrentProduct[0].price);
			CurrentOrder[0].products_cost+=(CurrentProduct[0].float_price*CurrentProduct[0].quantity);
		}});
		max_quantity.setEndTextElementListener(new EndTextElementListener(){ public void end(String body) { if(!Strings.isEmptyOrNull(body)) try {CurrentProduct[0].max_quantity=Integer.parseInt(body);} catch (Exception e) {/*DO NOTHING*/}
		}});
		
		// PARSE
		try {
			// Xml.parse drives the listeners above. A SAXException also posts the raw XML with
			// this fragment's tag so the malformed reply can be inspected.
			Xml.parse(xml, root.getContentHandler());
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
			if(e instanceof SAXException) {
				ErrorHandler.PostError(e, Strings.NullToEmpty(UNIQUE_TAG)+"\n"+xml);
				com.galneno.controls.statics.Log.e("XML","ORDERS XML: "+xml);
			}
			return false;
		}
		
		return true;
	}

	public boolean BackPressed() {
		return false;
	}
}

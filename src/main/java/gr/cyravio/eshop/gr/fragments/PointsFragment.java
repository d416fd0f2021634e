package gr.cyravio.eshop.gr.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.Dialogs;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.GPS;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Log;
import com.galneno.controls.statics.Serializer;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.views.nvkGridView;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.activities.MainActivity;
import gr.cyravio.eshop.gr.dialogs.LoadingDialog;
import gr.cyravio.eshop.gr.dialogs.PointDialog;
import gr.cyravio.eshop.gr.statics.DataManager;
import gr.cyravio.eshop.gr.statics.FragmentNavigator;
import gr.cyravio.eshop.gr.statics.RemoteFiles;
import gr.cyravio.eshop.gr.structures.ApplicationClass;
import gr.cyravio.eshop.gr.structures.Point;
import gr.cyravio.eshop.gr.structures.appFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PointsFragment extends appFragment {
	private nvkGridView viewGrid;

	private GridAdapter gridAdapter;
	private View viewBase;
	private File fragmentFile, serialFile;

	private ArrayList<Point> grid_items;

	private int parse_retry = 0;

	/**
	 * Detaching the adapter first lets the grid drop its row views before the references are
	 * cleared.
	 */
	@Override
	public void StoreAndDestroy() {
		//clean screen
		if (viewGrid != null)
			viewGrid.setAdapter(null);

		viewBase = null;
		viewGrid = null;
		gridAdapter = null;
		grid_items = null;
	}

	@Override
	public void OnFinish() {
		super.OnFinish();

		StoreAndDestroy();
	}

	@Override
	public void SetInitialArguments(Bundle args) {
		//the file to download
		fragmentFile = new File(LocalFiles.CacheDirectory + "eshop_points.kml");
		//the serial file for the items
		serialFile = DataManager.SetSerialFile(fragmentFile);
		//title of fragment
		SetBackstack("points", Strings.getString(R.string.points_fragment_title), "eshopgr://points", true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		//show loading dialog
		LoadingDialog.Show();
		//inflate base view
		try {
			viewBase = inflater.inflate(R.layout.fragment_points, container, false);
		}catch(Exception e) {
			ErrorHandler.PrintError(e);
		}
		//manage button handlers and grid
		ManageViews();

		// 172800000 ms is 48 × 3,600,000 ms. A cached download younger than that is read back from
		// the serial file rather than fetched again.
		if(DataManager.ShouldRequestFileFromServer(fragmentFile, serialFile, 172800000L)) {	//48hours expiration
			//load items
			Threads.RunOnBackground(run_bg_download_xml);
		} else {
			//we should read serialized file
			Threads.RunOnBackground(run_bg_read_serial_file);
		}

		return viewBase;
	}

	private void GetUserPosition() {
		try {
			if(!GPS.IsEnabled())
				return;

			//check permission
			if(ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
					ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, MainActivity.LOCATION_REQUEST_CODE);
				return;
			}

			//prepare the handler
			Threads.PrepareLooper();

			//create a message for result
			final Message message = new Message();

			// A position that is already known skips the background wait and reports success on
			// the calling thread.
			if(DataManager.user.position != null) {
				message.arg1 = 1;
				handlerUserPosition.handleMessage(message);
				return;
			}

			//create runnable to find out user's location (if no location was provided)
			Threads.RunOnBackground(() -> {
				try {
					//check if we have user's location
					if(DataManager.user.position == null) {
						//find user's location
						DataManager.user.getLocation(getActivity(), null);
					}

					//wait until the position is known or the user leaves this fragment
					while(DataManager.user.position == null && (FragmentNavigator.currentFragment != null) && (FragmentNavigator.currentFragment instanceof PointsFragment));

					// Success is reported only if this fragment is still current. Otherwise arg1
					// stays 0 and the handler ignores the result.
					if((FragmentNavigator.currentFragment != null) && (FragmentNavigator.currentFragment instanceof PointsFragment))
						message.arg1 = 1;
				}catch(Exception ex) {
					ErrorHandler.PrintError(ex);
				}

				//return results
				handlerUserPosition.handleMessage(message);
			});
		}catch(Exception e) {
			ErrorHandler.PrintError(e);
		}
	}

	/**
	 * This only works once a position exists. It hides the GPS hint even when there are no points
	 * to sort.
	 */
	private void SortByDistance() {
		try {
			//do nothing if we haven't found the user's position
			if(DataManager.user.position == null)
				return;

			//hide the message
			viewBase.findViewById(R.id.points_gps).setVisibility(View.GONE);

			//do nothing if we have no points
			if((grid_items == null) || (grid_items.size() == 0))
				return;

			//calculate distance for points
			for(int i=0;i<grid_items.size();i++) {
				// Points without coordinates get Double.MAX_VALUE, so they always sort after every
				// located point.
				Point p = grid_items.get(i);
				//calculate distance from user's coordinates
				if(p.coords == null)
					p.distance = Double.MAX_VALUE;
				else
					p.distance = GPS.GetDistance((float) DataManager.user.position.latitude, (float) DataManager.user.position.longitude, (float) p.toLatLng().latitude, (float) p.toLatLng().longitude);
			}

			//sort the array
			Collections.sort(grid_items, (p1, p2) -> Double.compare(p1.distance, p2.distance));

			//notify grid
			gridAdapter.notifyDataSetChanged();
		}catch(Exception e) {
			ErrorHandler.PrintError(e);
		}
	}

	/**
	 * handleMessage is called directly, not posted, so it runs on whichever thread called it. That
	 * is why sorting is pushed to the UI thread.
	 */
	private final Handler handlerUserPosition = new Handler() {
		@Override
		public void handleMessage(Message inputMessage) {
			try {
				//we have not found user's location
				if((inputMessage == null) || (inputMessage.arg1 != 1))
					return;

				//switch to ui thread
				Threads.RunOnUI(PointsFragment.this::SortByDistance);
			}catch(Exception e) {
				ErrorHandler.PrintError(e);
			}
		}
	};

	/**
	 * The serial file holds a map written by parseXML under the key "grid_items". Both places must
	 * use the same key, or the cast yields null and the grid stays empty.
	 */
	private final Runnable run_bg_read_serial_file = () -> {
		try {
			//read the serialized file
			String serialized = LocalFiles.ReadFileContents(serialFile);

			//recreate the list
			grid_items = (ArrayList<Point>) ((Map<String, Object>) Serializer.StringToObject(serialized)).get("grid_items");

			//update data on ui thread
			Threads.RunOnUI(this.run_update_data);

			//done
			return;
		}catch(Exception e) {
			ErrorHandler.PrintError(e);
		}

		//something happened, download and parse the file again, which will also
		//delete the xml and serial files, and show the no network message if required
		this.run_bg_download_xml.run();
	};

	/**
	 * A download only counts when the file exists, is readable and is longer than 1 byte.
	 * Otherwise the local copy is deleted and the no-network dialog pops the fragment.
	 */
	private final Runnable run_bg_download_xml = () -> {
		try {
			//failure runnable
			final Runnable fail = () -> Dialogs.DressedMessageBox(getActivity(), R.layout.dialog_message_box, R.string.network_check_connection, R.string.network_no_network, FragmentNavigator::popBack);

			//create a name-value pair structure to add as post data
			Map<String, String> nameValuePair = Remote.GetDefaultNameValuePairs();

			//download the file
			if(RemoteFiles.DownloadFile("https://www.e-shop.gr/android/eshoppoints.php", fragmentFile, nameValuePair) && fragmentFile.exists() && fragmentFile.canRead() && (fragmentFile.length() > 1)) {
				//parse the file
				if(!parseXML()) {
					//was not properly parsed
					fragmentFile.delete();
					serialFile.delete();
					//hide loading dialog
					LoadingDialog.Dismiss();
					//fail
					Threads.RunOnUI(fail);
					return;
				}
				//update data on ui thread
				Threads.RunOnUI(this.run_update_data);
				return;
			} else
				fragmentFile.delete();
			//hide loading dialog
			LoadingDialog.Dismiss();
			//call fail
			Threads.RunOnUI(fail);
		}catch(Exception e) {
			ErrorHandler.PrintError(e);
		}
	};

	/**
	 * This must run on the UI thread because it touches views and the adapter.
	 */
	private final Runnable run_update_data = () -> {
		try {
			//update the grid
			gridAdapter.notifyDataSetChanged();
			//manage view on map button
			View showOnMap = viewBase.findViewById(R.id.points_view_all_to_map);
			showOnMap.setVisibility((grid_items != null) && (grid_items.size() > 0) ? View.VISIBLE : View.GONE);
			// The listener is replaced on every data update. The list is serialized at click time,
			// so the map gets the current sort order.
			showOnMap.setOnClickListener(null);
			showOnMap.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						Bundle args = new Bundle();
						args.putString("list", Serializer.ObjectToString(grid_items));
						FragmentNavigator.showFragment("map", args);
					}catch(Exception e) {
						ErrorHandler.PrintError(e);
					}
				}
			});

			//attempt to sort by distance
			SortByDistance();
		}catch (Exception e) {
			ErrorHandler.PrintError(e);
		}

		//hide loading dialog
		LoadingDialog.Dismiss();
	};

	@Override
	public void onResume() {
		super.onResume();

		//display user's position
		GetUserPosition();
	}

	private void ManageViews(){
		try {
			//get components of view
			viewGrid = viewBase.findViewById(R.id.fragment_grid);

			gridAdapter = new GridAdapter(getActivity(), R.layout.fragment_points_grid_item, null);
			viewGrid.setAdapter(gridAdapter);
		}catch (Exception e) {
			ErrorHandler.PrintError(e);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		//call super
		super.onConfigurationChanged(newConfig);
		//manage view change
		if(gridAdapter != null) gridAdapter.onConfigurationChanged();
	}

	private boolean parseXML() {
		try {
			final ArrayList<Point> items = new ArrayList<>();

			//do not resolve document type declarations or external entities
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Parsers that do not know this feature throw. The error is ignored and entity
			// expansion is turned off as a second guard.
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}catch(Exception ignored) { }
			factory.setExpandEntityReferences(false);

			Document doc = factory.newDocumentBuilder().parse(fragmentFile);
			// Only element nodes named Placemark become points; a file without them yields an
			// empty list, which still counts as success.
			NodeList list = doc.getDocumentElement().getElementsByTagName("Placemark");
			if(list != null && list.getLength() > 0) {
				for(int i=0;i<list.getLength();i++) {
					Node item = list.item(i);
					if (item.getNodeType() == Node.ELEMENT_NODE) {
						Element eElement = (Element) item;
						items.add(new Point(eElement));
					}
				}
			}

			//store the items in a map with one key
			Map<String, Object> storeMap = new HashMap<>();
			storeMap.put("grid_items", items);

			//serialize items
			try {
				//write string to file
				LocalFiles.WriteStringToFile(serialFile, Strings.NullToEmpty(Serializer.ObjectToString(storeMap)));
			}catch(Exception e) {
				ErrorHandler.PrintError(e);
			}

			//publish the list on the ui thread
			Threads.RunOnUI(() -> grid_items = items);

			//everything went fine
			return true;
		}catch (Exception e) {
			//report error
			ErrorHandler.PostError(e, Strings.NullToEmpty(UNIQUE_TAG) + "\n" + LocalFiles.ReadFileContents(fragmentFile));

			Log.e("XML", "POINTS XML: " + LocalFiles.ReadFileContents(fragmentFile));

			//delete the file
			fragmentFile.delete();
			serialFile.delete();

			//did not went fine
			return false;
		}
	}

	public boolean BackPressed() {
		return false;
	}

	private class GridAdapter extends ArrayAdapter<Point> {
		private LayoutInflater layoutInflater;
		private int layoutId;

		//base number of columns
		private int fixed_columns = 0;

		public GridAdapter(final Context context, final int layoutId, final ArrayList<Point> items) {
			// The items argument is not used. The adapter reads grid_items directly through
			// getCount and getView.
			super(context, layoutId, new ArrayList<Point>());

			layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.layoutId = R.layout.fragment_points_grid_item;

			//set columns
			if(fixed_columns > 0) {
				try {
					//fix grid columns
					viewGrid.setNumColumns(fixed_columns);
				}catch (Exception e) { }
			} else
				FixSizes();
		}

		public void onConfigurationChanged() {
			if(fixed_columns == 0) notifyDataSetChanged();
		}

		@Override
		public void notifyDataSetChanged() {
			//fix sizes
			FixSizes();
			//call super
			super.notifyDataSetChanged();
		}

		public void FixSizes() {
			//if we already have calculated the number of columns
			if(fixed_columns > 0)
				return;

			//fix grid columns
			int[] cols = DataManager.FixGridColumns(viewGrid);
			// Columns are locked only when the second and third returned values are equal and
			// positive. Until then FixSizes recomputes on every notify and configuration change.
			fixed_columns = ((cols[1] > 0) && (cols[1] == cols[2])) ? cols[1] : 0;
		}

		@Override
		public int getCount() {
			// Returns 0 until data is loaded or after StoreAndDestroy clears the list.
			return grid_items!=null ? grid_items.size() : 0;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			try {
				final Point item = grid_items.get(position);
				Point.ViewHolder holder = null;
				if (convertView == null) {
					holder = new Point.ViewHolder();
				} else {
					// The tag key must match the one used in setTag below, or the holder comes
					// back null.
					holder = (Point.ViewHolder) convertView.getTag(R.string.tag_viewholder);
				}

				if (convertView == null) {
					convertView = layoutInflater.inflate(layoutId, parent, false);
					holder.viewDistance = convertView.findViewById(R.id.point_distance);
					holder.viewName = convertView.findViewById(R.id.point_name);
					holder.viewAddress = convertView.findViewById(R.id.point_address);
					holder.viewPhone = convertView.findViewById(R.id.point_phone);
					holder.viewHours = convertView.findViewById(R.id.point_hours);
					holder.viewLeftButton = convertView.findViewById(R.id.point_view_details);
					holder.viewRightButton = convertView.findViewById(R.id.point_view_on_map);

					convertView.setTag(R.string.tag_viewholder, holder);
				}

				//clear the previous handler of the recycled view
				holder.viewRightButton.setOnClickListener(null);

				//set values
				holder.viewDistance.setText(getString(R.string.point_km).replace("###", String.format("%.1f", item.distance/1000.0)));
				holder.viewName.setText(item.name);
				holder.viewAddress.setText(item.address);
				holder.viewPhone.setText(item.phone);
				holder.viewHours.setText(Html.fromHtml(Strings.NullToEmpty(item.hours)));

				// A distance of exactly 0 means no sort has run yet, so the field is hidden.
				holder.viewDistance.setVisibility((item.distance == 0.0 || item.distance == Double.MAX_VALUE) ? View.GONE : View.VISIBLE);
				((View) holder.viewName.getParent()).setVisibility(Strings.isEmptyOrNull(item.name) ? View.GONE : View.VISIBLE);
				((View) holder.viewAddress.getParent()).setVisibility(Strings.isEmptyOrNull(item.address) ? View.GONE : View.VISIBLE);
				((View) holder.viewPhone.getParent()).setVisibility(Strings.isEmptyOrNull(item.phone) ? View.GONE : View.VISIBLE);
				((View) holder.viewHours.getParent()).setVisibility(!Strings.isEmptyOrNull(item.hours) ? View.VISIBLE : View.GONE);

				// INVISIBLE rather than GONE keeps the button's space, so rows stay aligned.
				holder.viewRightButton.setVisibility(item.coords == null ? View.INVISIBLE : View.VISIBLE);

				//set handlers
				holder.viewLeftButton.setOnClickListener(view -> {
					try {
						new PointDialog(getActivity(), item);
					}catch(Exception e) {
						ErrorHandler.PrintError(e);
					}
				});
				holder.viewRightButton.setOnClickListener(view -> {
					try {
						// A geo URI with a query of the coordinates and the name in parentheses as
						// the map label.
						ApplicationClass.current_activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + item.coords + " (" + Uri.encode(item.name, " ") + ")")));
					}catch(Exception e) {
						ErrorHandler.PrintError(e);
					}
				});
			} catch (Exception e) {
				ErrorHandler.PrintError(e);
			}

			return convertView;
		}
	}
}

package gr.cyravio.eshop.gr.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Serializer;
import com.huawei.hms.maps.CameraUpdateFactory;
import com.huawei.hms.maps.HuaweiMap;
import com.huawei.hms.maps.MapView;
import com.huawei.hms.maps.model.LatLngBounds;
import com.huawei.hms.maps.model.MarkerOptions;

import gr.cyravio.eshop.gr.R;
import gr.cyravio.eshop.gr.dialogs.LoadingDialog;
import gr.cyravio.eshop.gr.structures.Point;
import gr.cyravio.eshop.gr.structures.appFragment;

import java.util.ArrayList;

/**
 * Shows the points that PointsFragment hands over under PARAM_LIST (the list serialized with
 * Serializer) on the map: a marker titled with its name for each point with coordinates, and the
 * camera fitted around them.
 */
public class MapFragment extends appFragment
{
	/**
	 * Argument key names for this fragment's bundle, shared as constants.
	 */
	public static final String PARAM_POINT = "point";
	public static final String PARAM_LIST  = "list";

	private View viewBase;
	private MapView mapView;

	@Override
	public void StoreAndDestroy() {
		viewBase = null;
	}

	@Override
	public void OnFinish() {
		super.OnFinish();

		StoreAndDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		//show loading dialog
		LoadingDialog.Show();
		//inflate base view
		try {
			viewBase = inflater.inflate(R.layout.fragment_map, container, false);
			mapView = (MapView) viewBase.findViewById(R.id.map_view);
			mapView.onCreate(null);
			//the markers go on once the map is ready
			mapView.getMapAsync(this::ShowPoints);
		}catch(Exception e) {
			ErrorHandler.PrintError(e);
		}

		return viewBase;
	}

	@Override
	public void onStart() {
		super.onStart();
		if(mapView != null)
			mapView.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		if(mapView != null)
			mapView.onResume();
	}

	@Override
	public void onPause() {
		if(mapView != null)
			mapView.onPause();
		super.onPause();
	}

	@Override
	public void onStop() {
		if(mapView != null)
			mapView.onStop();
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		if(mapView != null)
			mapView.onDestroy();
		mapView = null;
		super.onDestroyView();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if(mapView != null)
			mapView.onLowMemory();
	}

	private void ShowPoints(HuaweiMap map) {
		try {
			ArrayList<Point> points = (ArrayList<Point>) Serializer.StringToObject(getArguments().getString(PARAM_LIST));

			LatLngBounds.Builder bounds = new LatLngBounds.Builder();
			boolean located = false;
			for(Point p : points) {
				// Points without coordinates have no place on the map.
				if(p.coords == null)
					continue;
				map.addMarker(new MarkerOptions().position(p.toLatLng()).title(p.name));
				bounds.include(p.toLatLng());
				located = true;
			}

			//centre the map on the markers
			if(located)
				map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), Metrics.DIPS_80));
		}catch(Exception e) {
			ErrorHandler.PrintError(e);
		}

		//hide loading dialog
		LoadingDialog.Dismiss();
	}
}

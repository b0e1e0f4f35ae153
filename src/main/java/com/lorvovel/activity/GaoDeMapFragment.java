/*
 * Shows an AMap 2D map centred on the phone's own location, and opens LostActivity when the map is
 * tapped. The fragment is its own LocationSource. When my-location is switched on, the map calls
 * activate, which creates a location client that reports to onLocationChanged about every 15
 * seconds. Each good fix is handed to the map's listener to draw the location dot, kept in
 * longitude, latitude and mAddress, and used to recentre the camera. deactivate stops and frees
 * the client, and the fragment's lifecycle methods are forwarded to the MapView.
 */
package com.lorvovel.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MyLocationStyle;

/**
 * 高德地图模式: the AMap twin of GoogleMapFragment (my location, a tap opens LostActivity)
 */
public class GaoDeMapFragment extends Fragment implements LocationSource, AMapLocationListener {
	public AMap aMap;
	private MapView mapView;
	/**
	 * Set by activate and cleared by deactivate; onLocationChanged ignores every fix while it is
	 * null, so nothing is drawn or stored after deactivation.
	 */
	private LocationSource.OnLocationChangedListener mListener;
	private AMapLocationClient mlocationClient;
	/**
	 * Last good fix; these stay 0.0 and the empty string until the first fix with error code 0
	 * arrives.
	 */
	public double longitude = 0.0d;
	public double latitude = 0.0d;
	public String mAddress = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.gaode_map, container, false);
		mapView = (MapView) v.findViewById(R.id.gaode_map);
		// The MapView must get onCreate with the saved state before getMap is used; the later
		// overrides forward onResume, onPause, onSaveInstanceState and onDestroy the same way.
		mapView.onCreate(savedInstanceState);
		aMap = mapView.getMap();
		aMap.moveCamera(CameraUpdateFactory.zoomTo(15f));

		// 定位小蓝点
		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory
				.fromResource(R.drawable.location_marker));
		myLocationStyle.strokeColor(Color.BLACK);
		myLocationStyle.radiusFillColor(Color.argb(100, 0, 0, 180));
		myLocationStyle.strokeWidth(1.0f);
		aMap.setMyLocationStyle(myLocationStyle);
		// With this fragment as the source, enabling my-location just below makes the map call
		// activate, which starts the location client.
		aMap.setLocationSource(this);
		aMap.getUiSettings().setMyLocationButtonEnabled(true);
		aMap.setMyLocationEnabled(true);

		aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng point) {
				Log.e("onMapClick", point.latitude + "--" + point.longitude);
				// The tapped point is only logged; LostActivity is started through MainActivity's
				// instance and receives no coordinates.
				MainActivity.getInstance().startActivity(new Intent(MainActivity.getInstance(), LostActivity.class));
			}
		});
		return v;
	}

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		if (mListener != null && amapLocation != null) {
			// Error code 0 is success; any other code is logged and the previous fix is kept.
			if (amapLocation.getErrorCode() == 0) {
				mListener.onLocationChanged(amapLocation);// 显示小蓝点
				longitude = amapLocation.getLongitude();
				latitude = amapLocation.getLatitude();
				mAddress = amapLocation.getAddress();
				// Zoom 15 matches the level set at creation; because this runs on every fix, any
				// panning by the user is undone at the next fix.
				aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 15f));
				Log.e("Gaode_onLocationChanged", mAddress + longitude + "---" + latitude);
			} else {
				Log.e("AmapErr", amapLocation.getErrorCode() + ": " + amapLocation.getErrorInfo());
			}
		}
	}

	/**
	 * 激活定位: a fix every 15 s
	 */
	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		mListener = listener;
		// The null check keeps a repeated activate from creating a second client; only the
		// listener is replaced.
		if (mlocationClient == null) {
			mlocationClient = new AMapLocationClient(getActivity());
			AMapLocationClientOption option = new AMapLocationClientOption();
			mlocationClient.setLocationListener(this);
			// Battery-saving mode with an interval of 15000 ms, so a fix arrives roughly every 15
			// seconds.
			option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
			option.setInterval(15000);
			mlocationClient.setLocationOption(option);
			mlocationClient.startLocation();
		}
	}

	/**
	 * 停止定位
	 */
	@Override
	public void deactivate() {
		mListener = null;
		if (mlocationClient != null) {
			mlocationClient.stopLocation();
			mlocationClient.onDestroy();
		}
		// Clearing the field lets a later activate build a new client.
		mlocationClient = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Runs before mapView.onDestroy so the client stops before the map goes; if the map
		// already called deactivate, this second call finds the client null and does nothing.
		deactivate();
		mapView.onDestroy();
	}
}

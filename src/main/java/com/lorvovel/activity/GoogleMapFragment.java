/*
 * Shows a MapView inside a support Fragment, centres it on the device's network location and turns
 * coordinates into an address line. onCreateView sets up the map only when Play services reports
 * success. It then passes the last known fix and later network updates to onLocationChanged, which
 * stores latitude and longitude in public fields and moves the camera. The lifecycle methods
 * forward pause, resume and destroy to the MapView, and onDestroy also stops location updates. A
 * tap anywhere on the map opens LostActivity.
 */
package com.lorvovel.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;

public class GoogleMapFragment extends Fragment implements LocationListener {
	private LocationManager locationManager;
	public GoogleMap googleMap;
	private MapView mMap;
	private SharedPreferences sp;
	public double longitude = 0.0d;
	public double latitude = 0.0d;
	public String mAddress = "";
	/**
	 * Built when the fragment object is constructed, so MainActivity.getInstance() must already
	 * return a usable context at that point.
	 */
	private Geocoder geocoder = new Geocoder(MainActivity.getInstance());
	private LostAddress lostAddress;

	public GoogleMapFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	public interface LostAddress {
		void getLostAddress(double longitude, double latitude, String address);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.googlemap, container, false);
		mMap = (MapView) v.findViewById(R.id.mapview);
		// MapView needs the host's lifecycle calls forwarded by hand, and onCreate must reach it
		// before getMap or any of the other forwarded calls.
		mMap.onCreate(savedInstanceState);
		mMap.onResume();
		try {
			MapsInitializer.initialize(getActivity());
		} catch (GooglePlayServicesNotAvailableException e) {
			Log.e("GooglePlayServicesNotAvailableException",
					"GooglePlayServicesNotAvailableException");
			e.printStackTrace();
		}

		// 获取googlePlay是否可用来确定，开启谷歌地图

		int resRetcodeGoogle = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(MainActivity.getInstance());
		// When Play services is not available, googleMap and locationManager stay null and the
		// view is returned without any map setup. onDestroy checks locationManager for that case,
		// and this fragment is only registered as a location listener inside this branch.
		if (resRetcodeGoogle == ConnectionResult.SUCCESS) {
			googleMap = mMap.getMap();
			if (googleMap != null) {
				googleMap.setMyLocationEnabled(true);

				locationManager = (LocationManager) MainActivity.getInstance()
						.getSystemService(Context.LOCATION_SERVICE);
				Criteria criteria = new Criteria();
				locationManager.getBestProvider(criteria, true);
				Location location = locationManager
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if (location != null) {
					// Passing the last known fix through the listener centres the map at once
					// instead of waiting for the first update.
					onLocationChanged(location);
				}
				try {
					// Asks for network updates at most every 15000 ms, and only after a move of at
					// least 1 metre. Any exception is swallowed, which leaves the map with just
					// the last known fix.
					locationManager.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER, 15000, 1, this);
				} catch (Exception e) {
				}

				googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

					@Override
					public void onMapClick(LatLng point) {
						// The tapped point is only logged; the new screen receives no coordinates.
						Log.e("onMapClick", point.latitude + "--"
								+ point.longitude);
						MainActivity.getInstance().startActivity(new Intent(MainActivity.getInstance(), LostActivity.class));

					}
				});

			}
		}
		return v;
	}

	public void setLostAddree(LostAddress lostAddress) {
		this.lostAddress = lostAddress;
	}

	@Override
	public void onPause() {
		Log.e("GoogleMapFragment", "onPause");
		super.onPause();
		mMap.onPause();
	}

	@Override
	public void onDestroy() {
		Log.e("GoogleMapFragment", "onDestroy()");
		super.onDestroy();
		mMap.onDestroy();
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
	}

	@Override
	public void onResume() {
		sp = MainActivity.getInstance().getSharedPreferences("setting",
				Context.MODE_PRIVATE);
		Log.e("GoogleMapFragment", "onResume()");
		super.onResume();
		mMap.setVisibility(View.VISIBLE);
		mMap.onResume();
	}

	/**
	 * The camera steps run in order: an animated move to the fix at zoom 10, an instant jump to
	 * the same point, then an animated zoom to 15. The map therefore settles at zoom 15, centred
	 * on the fix.
	 */
	@Override
	public void onLocationChanged(Location location) {

		// 初始化
		CameraUpdate center = CameraUpdateFactory.newLatLngZoom(new LatLng(location
				.getLatitude(), location.getLongitude()), 10);
		googleMap.animateCamera(center);// 地图动画与缩放

		longitude = location.getLongitude();
		latitude = location.getLatitude();

		// 设定当前坐标
		LatLng ll = new LatLng(latitude, longitude);

		// 使用CameraUpdateFactory来设定地图的位置
		CameraUpdate update = CameraUpdateFactory.newLatLng(ll);

		// 移动地图到指定的位置
		googleMap.moveCamera(update);

		// 缩放比例
		update = CameraUpdateFactory.zoomTo(15f);

		googleMap.animateCamera(update);

		Log.e("onLocationChanged", location.getLatitude() + "--"
				+ location.getLongitude() + "--" + location.getProvider());
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	public String getAddress(double lat, double lon) {
		String mAddress = "";
		try {
			List<Address> addresses = geocoder.getFromLocation(lat, lon, 1);
			if (addresses.size() > 0) {
				Address address = addresses.get(0);
				String addressDetail = "";
				// 取最后一行地址
				for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
					addressDetail = address.getAddressLine(i);
				}
				mAddress = addressDetail;
				Toast.makeText(getActivity(), mAddress, Toast.LENGTH_SHORT)
						.show();
				return mAddress;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return mAddress;
	}
}

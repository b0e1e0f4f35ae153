/*
 * Shows a device's recorded locations as markers on a Google Map and keeps the camera on the
 * phone's position. onCreateView sets up the MapView and continues only if Google Play services
 * are available and a map is obtained. It then starts network-provider location updates to this
 * fragment. If a Bluetooth device is connected, the network is up and a uid is stored, it also
 * requests the records through getData. The reply reaches the handler, which turns each record
 * into MarkerOptions and draws it with showMarkerOptions. onLocationChanged moves the camera and
 * stores the public longitude and latitude, and onDestroy removes the location updates.
 */
package com.lorvovel.activity;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.google.android.gms.maps.model.MarkerOptions;
import com.lorvovel.entity.Gps;
import com.lorvovel.entity.LostMarker;
import com.lorvovel.sdk.BluetoothClass;
import com.lorvovel.url.NetUrl;
import com.lorvovel.util.NetWorkUtil;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

public class LostGoogleMapFragment extends Fragment implements
		LocationListener {
	public GoogleMap googleMap;
	private MapView mMap;
	public double longitude = 0.00;
	public double latitude = 0.00;
	private String tag = "";
	private LostAddress lostAddress;
	public String mAddress = "";
	BluetoothClass bluetoothClass;
	private SharedPreferences sp;
	/**
	 * The Geocoder is built from MainActivity's instance when the fragment object is created, so
	 * that instance must exist by then.
	 */
	private Geocoder geocoder = new Geocoder(MainActivity.getInstance());
	private LocationManager locationManager;
	/**
	 * Processes replies posted by getData. Only what 1, which carries the response body in obj, is
	 * handled; any other value falls through to default.
	 */
	private Handler hander = new Handler() {
		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {

			case 1:
				String data = (String) msg.obj;
				try {
					JSONObject jsonObject = new JSONObject(data);
					int result = jsonObject.getInt("result");
					// Result 0 carries data in "infos", 1 to 3 each show their own message, and
					// other codes show nothing.
					if (result == 0) {
						Toast.makeText(getActivity(),
								R.string.query_data_success, Toast.LENGTH_SHORT)
								.show();
						JSONArray jsonArray = jsonObject
								.getJSONArray("infos");// 数组
						String mac = jsonObject.getString("mac");
						Log.e("LostAddressListFragment", jsonArray.length() + "");
						markerOptions.clear();

						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject2 = (JSONObject) jsonArray
									.get(i);
							Gps gps = new Gps();
							LostMarker lostMarker = new LostMarker();
							gps.setDeviceAddress(mac);
							gps.setLostAddress(jsonObject2
									.getString("address"));
							gps.setTime(jsonObject2.getString("time"));
							gps.setJindu(jsonObject2.getString("jingdu"));
							MarkerOptions options = new MarkerOptions();
							// Latitude comes from "weidu" and longitude from "jingdu". A bad
							// number throws and ends the loop in the empty catch, leaving markers
							// already drawn in place.
							options.position(
									new LatLng(Double
											.valueOf(jsonObject2
													.getString("weidu")),
											Double.valueOf(jsonObject2
													.getString("jingdu"))))
									.title(jsonObject2.getString("address"))
									.snippet(jsonObject2.getString("time"));
							markerOptions.add(options);
							// Each record is drawn as soon as it is built, while markerOptions
							// keeps the full list.
							showMarkerOptions(Collections.singletonList(options));

						}

					} else if (result == 1) {
						Toast.makeText(getActivity(),
								R.string.user_information_incomplete,
								Toast.LENGTH_SHORT).show();
					} else if (result == 2) {
						Toast.makeText(
								getActivity(),
								R.string.the_device_does_not_have_a_corresponding_record,
								Toast.LENGTH_SHORT).show();
					} else if (result == 3) {
						Toast.makeText(getActivity(), R.string.query_exception,
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
				}
				break;
			default:
				break;
			}

		};
	};
	/**
	 * Holds the options for the last reply and is cleared at the start of each successful parse.
	 */
	private List<MarkerOptions> markerOptions = new ArrayList<MarkerOptions>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.googlemap, container, false);
		mMap = (MapView) view.findViewById(R.id.mapview);
		// The MapView is created and resumed here directly because the map is fetched from it in
		// the same call.
		mMap.onCreate(savedInstanceState);
		mMap.onResume();
		try {
			MapsInitializer.initialize(getActivity());
		} catch (GooglePlayServicesNotAvailableException e) {
			Log.e("GooglePlayServicesNotAvailableException",
					"GooglePlayServicesNotAvailableException");
			e.printStackTrace();
		}
		// Everything below depends on Play services being available and getMap returning a map,
		// including the location updates and the server request.
		int errorCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(MainActivity.getInstance());
		if (errorCode == ConnectionResult.SUCCESS) {
			googleMap = mMap.getMap();
			if (googleMap != null) {
				googleMap.setMyLocationEnabled(true);
				locationManager = (LocationManager) MainActivity.getInstance()
						.getSystemService(Context.LOCATION_SERVICE);
				Criteria criteria = new Criteria();
				locationManager.getBestProvider(criteria, true);
				// The last network fix, if there is one, centers the map at once instead of
				// waiting for the first update.
				Location currentLocation = locationManager
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if (currentLocation != null) {
					onLocationChanged(currentLocation);
				}
				try {
					// Asks for network-provider fixes at least 15000 ms apart and after at least 1
					// m of movement. Any exception here, such as a missing location permission, is
					// swallowed, and the map then relies on the last known fix only.
					locationManager.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER, 15000, 1, this);
				} catch (Exception e) {
				}

				googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

					@Override
					public void onMapClick(LatLng latLng) {
						Log.e("onMapClick", latLng.latitude + "--"
								+ latLng.longitude);

					}
				});
				sp = getActivity().getSharedPreferences("setting",
						Context.MODE_PRIVATE);
				bluetoothClass = BluetoothClass.Initialize(getActivity());
				// "-1" is the fallback for a missing uid, and then no request is sent.
				String uid = sp.getString("uid", "-1");
				BluetoothDevice device = bluetoothClass.getDevice();
				if (device != null) {
					if (NetWorkUtil.CheckNetworkState(getActivity())) {
						if (!uid.equals("-1")) {
							getData(uid, macToNumber(device.getAddress()));
						}
					} else {
						Toast.makeText(getActivity(),
								R.string.the_current_network_is_unavailable,
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		}

		return view;

	}

	/**
	 * Builds the device id sent to the server: "4142" followed by the MAC without colons, e.g.
	 * "AA:BB:CC:DD:EE:FF" gives "4142AABBCCDDEEFF".
	 */
	public String macToNumber(String mac) {
		String[] result = mac.split(":");
		StringBuilder number = new StringBuilder();
		number.append("4142");
		for (int i = 0; i < result.length; i++)
			number.append(result[i]);
		return number.toString();
	}

	/**
	 * Sends a GET with the uid and the converted MAC. The body or a failure is forwarded to the
	 * handler as what 1 or what 0.
	 */
	private void getData(String uid, String mac) {
		if (NetWorkUtil.CheckNetworkState(getActivity())) {
			OkHttpUtils.get().url(NetUrl.FIND_LOCATION)
					.addParams("uid", uid).addParams("mac", mac).build()
					.execute(new StringCallback() {

						@Override
						public void onResponse(String response, int id) {
							if (response != null) {
								Log.e("onResponse", response);
								Message message = Message.obtain();
								message.what = 1;
								message.obj = response.toString();
								hander.sendMessage(message);
							}
						}

						@Override
						public void onError(Call call, Exception e, int id) {
							Message message = Message.obtain();
							message.what = 0;
							hander.sendMessage(message);

						}
					});
		} else {
			Toast.makeText(getActivity(),
					R.string.the_current_network_is_unavailable,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Stores the callback in the lostAddress field.
	 */
	public void setLostAddree(LostAddress lostAddress) {
		this.lostAddress = lostAddress;
	}

	public interface LostAddress {
		public void getLostAddress(double laititude, double longitude,
				String address);
	}

	@Override
	public void onPause() {
		Log.e("GoogleMapFragment", "onPause");
		super.onPause();
		// The MapView is paused after the fragment's own onPause.
		mMap.onPause();
	}

	@Override
	public void onDestroy() {
		Log.e("GoogleMapFragment", "onDestroy()");
		super.onDestroy();
		mMap.onDestroy();
		// locationManager is only set when Play services and the map were available, so it can be
		// null here. Removing updates stops calls to onLocationChanged after destruction.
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
		// The map view is made visible and resumed each time the fragment comes back.
		mMap.setVisibility(View.VISIBLE);
		mMap.onResume();

	}

	/**
	 * 在地图上显示Marker图标
	 */
	private void showMarkerOptions(List<MarkerOptions> markerOptions) {
		// The null check is inside the loop, so without a map every option is skipped silently.
		for (int i = 0; i < markerOptions.size(); i++) {
			if (googleMap != null) {
				googleMap.addMarker(markerOptions.get(i)).showInfoWindow();
			}
		}
	}

	// google地图的回调数据

	@Override
	public void onLocationChanged(Location location) {
		// googleMap must be non-null. Within this class this listener is only registered, and this
		// method only called directly, after the map was obtained in onCreateView.
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
				new LatLng(location.getLatitude(), location.getLongitude()), 10);
		googleMap.animateCamera(cameraUpdate);

		// The camera first animates toward the fix at zoom 10, then jumps to the same point and
		// animates to zoom 15.
		LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
		googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));// 移动地图到当前经纬度
		googleMap.animateCamera(CameraUpdateFactory.zoomTo(15f));
		// Only the coordinates are stored; no address lookup happens here.
		longitude = location.getLongitude();
		latitude = location.getLatitude();
		Log.e("onLocationChanged", location.getLatitude() + "--"
				+ location.getLongitude() + "--" + location.getProvider());

	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * 通过经纬度获取地址
	 */
	public String getAddress(double latitude, double longitude) {
		// Stays empty when the geocoder returns nothing or throws IOException.
		String address = "";

		try {
			// Asks for at most one result.
			List<Address> addresses = geocoder
					.getFromLocation(latitude, longitude, 1);
			if (addresses.size() > 0) {
				Address addForMap = addresses.get(0);
				// Each pass overwrites address, so the result is the last address line. With no
				// lines, getMaxAddressLineIndex returns -1 and the loop does not run.
				for (int i = 0; i <= addForMap.getMaxAddressLineIndex(); i++) {
					address = addForMap.getAddressLine(i);
				}
				// Shows the address that was found before returning it.
				Toast.makeText(getActivity(), address, Toast.LENGTH_SHORT)
						.show();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return address;
	}
}

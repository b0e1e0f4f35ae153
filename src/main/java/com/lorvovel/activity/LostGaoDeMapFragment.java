/*
 * Shows a device's recorded locations as markers on an AMap 2D map, next to the phone's own
 * position. If a Bluetooth device is connected, the network is up and a uid is stored when the
 * view is built, getData queries the server. The JSON reply goes through the handler, which parses
 * each record into a LostMarker and draws it with showMarker. onActivityCreated builds the map
 * through init and setUpMap, which register this fragment as the location source. The map then
 * calls activate and deactivate to start and stop the AMapLocationClient, whose onLocationChanged
 * updates the public address, longitude and latitude fields.
 */
package com.lorvovel.activity;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.MapsInitializer;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.lorvovel.entity.Bluetooth;
import com.lorvovel.entity.Gps;
import com.lorvovel.entity.LostMarker;
import com.lorvovel.method.BluetoothSQLiteClass;
import com.lorvovel.sdk.BluetoothClass;
import com.lorvovel.url.NetUrl;
import com.lorvovel.util.NetWorkUtil;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

public class LostGaoDeMapFragment extends Fragment implements LocationSource,
		AMapLocationListener, AMap.OnMarkerClickListener {
	private AMap aMap;
	public MapView mapView;
	BluetoothClass bluetoothClass;
	private LocationSource.OnLocationChangedListener mListener;
	public AMapLocationClient mlocationClient;
	private AMapLocationClientOption mLocationOption;
	public double longitude = 0.00;
	public double latitude = 0.00;
	Marker marker;
	public String address = "";
	public GaodeAddress gaodeAddress;
	public String lost_address = "";
	private List<LostMarker> markers = new ArrayList<LostMarker>();
	private SharedPreferences sp;
	public String name = "";
	public BluetoothSQLiteClass sqLiteClass;
	/**
	 * Receives messages posted by the request callbacks in getData: what 0 means the request
	 * failed, and what 1 carries the response body as a String in obj. Any other value is ignored.
	 */
	private Handler hander = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				// The fragment may be detached by the time the failure arrives, so the toast is
				// only shown while an activity is attached.
				if (getActivity() != null) {
					Toast.makeText(getActivity(), R.string.request_server_failed,
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 1:
				String data = (String) msg.obj;
				try {
					JSONObject jsonObject = new JSONObject(data);
					int result = jsonObject.getInt("result");
					// The server's result code picks the branch: 0 is success with data, 1 to 3
					// each show their own message, and any other value shows nothing.
					if (result == 0) {
						Toast.makeText(getActivity(),
								R.string.query_data_success, Toast.LENGTH_SHORT)
								.show();
						JSONArray jsonArray = jsonObject
								.getJSONArray("infos");// 数组

						String mac = jsonObject.getString("mac");
						Log.e("LostAddressListFragment", jsonArray.length() + "");
						// The list is emptied so that it only holds the records of this reply.
						markers.clear();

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
							// Longitude comes from the "jingdu" field and latitude from "weidu".
							// Double.valueOf throws on a non-numeric value, which ends the loop
							// through the catch below and leaves the markers already drawn in
							// place.
							lostMarker.setLongitude(Double
									.valueOf(jsonObject2.getString("jingdu")));
							lostMarker.setLatitude(Double
									.valueOf(jsonObject2.getString("weidu")));
							lostMarker.setName(name);
							lostMarker.setAddress(jsonObject2
									.getString("address"));
							lostMarker.setTime(jsonObject2.getString("time"));
							markers.add(lostMarker);

							// Each record is drawn as soon as it is parsed, one marker per call,
							// while markers keeps the full list.
							showMarker(Collections.singletonList(lostMarker));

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
					// Malformed JSON, a missing key or a bad number all land here and are only
					// logged.
					Log.e("LostAddressListFragment", "exception");
				}

				break;

			default:
				break;
			}
		};
	};

	/**
	 * Builds the device id sent to the server: the fixed prefix "4142" followed by the MAC with
	 * its colons removed, e.g. "AA:BB:CC:DD:EE:FF" becomes "4142AABBCCDDEEFF". A string without
	 * colons is appended whole.
	 */
	public String macToNumber(String mac) {

		String[] result = mac.split(":");
		StringBuilder number = new StringBuilder();
		number.append("4142");
		for (int i = 0; i < result.length; i++)
			number.append(result[i]);
		return number.toString();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = View.inflate(getActivity(), R.layout.gaode_map, null);
		mapView = (MapView) view.findViewById(R.id.gaode_map);
		sp = getActivity().getSharedPreferences("setting", Context.MODE_PRIVATE);
		bluetoothClass = BluetoothClass.Initialize(getActivity());
		sqLiteClass = new BluetoothSQLiteClass(getActivity());

		// "-1" is the fallback when no uid is saved, and in that case no request is sent.
		String uid = sp.getString("uid", "-1");
		BluetoothDevice device = bluetoothClass.getDevice();
		if (device != null) {
			if (NetWorkUtil.CheckNetworkState(getActivity())) {
				// The stored Bluetooth record for this MAC supplies the name given to every marker
				// built from the reply.
				Bluetooth bluetooth = sqLiteClass.SelectBluetooth(device
						.getAddress());
				name = bluetooth.getAddress();
				if (!uid.equals("-1")) {

					// The request only starts when a device is connected and the network is up;
					// otherwise the map shows just the user's own location.
					getData(uid, macToNumber(device.getAddress()));
				}
			} else {
				Toast.makeText(getActivity(),
						R.string.the_current_network_is_unavailable,
						Toast.LENGTH_SHORT).show();
			}
		}

		return view;

	}

	/**
	 * Sends a GET to the location lookup URL with the uid and the converted MAC, and hands the
	 * outcome to the handler instead of handling it in the callback.
	 */
	private void getData(final String uid, String mac) {
		if (NetWorkUtil.CheckNetworkState(getActivity())) {
			OkHttpUtils.get().url(NetUrl.FIND_LOCATION)
					.addParams("uid", uid).addParams("mac", mac).build()
					.execute(new StringCallback() {

						@Override
						public void onResponse(String response, int id) {
							// A null body produces no message, so the handler never sees it and no
							// toast is shown.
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

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The MapView must receive onCreate before init asks it for its AMap.
		mapView.onCreate(savedInstanceState);
		init();
		MapsInitializer.loadWorldGridMap(true);
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * 当Fragment销毁时执行的方法
	 */
	@Override
	public void onDestroyView() {

		// Clearing aMap lets init build a fresh map object if the view is created again.
		aMap = null;
		mapView.onDestroy();

		mListener = null;
		// The location client is stopped and released here as well as in deactivate. It is then
		// set to null so that activate creates a new one.
		if (mlocationClient != null) {
			mlocationClient.stopLocation();
			mlocationClient.onDestroy();
		}
		mlocationClient = null;

		super.onDestroyView();

	}

	@Override
	public void onDestroy() {
		mapView.onDestroy();
		// mlocationClient is usually already null here after onDestroyView, hence the check.
		if (mlocationClient != null) {
			mlocationClient.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		mapView.onResume();
		super.onResume();

	}

	/**
	 * Converts each LostMarker to an AMap marker at its latitude and longitude, with the address
	 * as title and the time as snippet, and opens its info window. aMap must already have been set
	 * by init, and an empty list adds nothing.
	 */
	private void showMarker(List<LostMarker> gaodeMarkers) {
		if (gaodeMarkers.size() > 0) {
			for (int i = 0; i < gaodeMarkers.size(); i++) {
				LatLng latlong = new LatLng(gaodeMarkers.get(i).getLatitude(),
						gaodeMarkers.get(i).getLongitude());
				Marker marker = aMap.addMarker(new MarkerOptions()
						.position(latlong)
						.title(gaodeMarkers.get(i).getAddress())
						.snippet(gaodeMarkers.get(i).getTime()));
				marker.showInfoWindow();
			}
		}
	}

	/**
	 * Stores the callback in the public gaodeAddress field.
	 */
	public void setLostAddree(GaodeAddress gaodeAddress) {
		this.gaodeAddress = gaodeAddress;
	}

	/**
	 * 定义了一个接口，返回丢失地址
	 */
	public interface GaodeAddress {
		public void getGaodeAddress(double laititude, double longitude,
				String address);
	}

	/**
	 * 当Fragment暂停时执行的方法
	 */
	@Override
	public void onPause() {
		mapView.onPause();
		super.onPause();
	}

	/**
	 * 当Fragment保存实例时需要执行的方法
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		mapView.onSaveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}

	/**
	 * The null check skips setup when aMap already exists, so the map is configured once per map
	 * object; the camera starts at zoom level 15.
	 */
	private void init() {
		if (aMap == null) {
			aMap = mapView.getMap();
			aMap.moveCamera(CameraUpdateFactory.zoomTo(15f));
			setUpMap();
		}
	}

	private void setUpMap() {
		aMap.setOnMarkerClickListener(this);
		aMap.setOnMapClickListener(new AMap.OnMapClickListener() {

			@Override
			public void onMapClick(LatLng latLng) {
			}
		});
		// 自定义系统定位小蓝点
		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory
				.fromResource(R.drawable.location_marker));// 设置小蓝点的图标
		myLocationStyle.strokeColor(Color.BLACK);// 设置圆形的边框颜色
		myLocationStyle.radiusFillColor(Color.argb(100, 0, 0, 180));// 设置圆形的填充颜色
		myLocationStyle.strokeWidth(1.0f);// 设置圆形的边框粗细
		aMap.setMyLocationStyle(myLocationStyle);
		// Registering this fragment as the location source makes the map call activate and
		// deactivate below.
		aMap.setLocationSource(this);// 设置定位监听
		aMap.getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
		aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
	}

	@Override
	public boolean onMarkerClick(Marker arg0) {
		// Returning false leaves the map's default marker-click handling in place.
		return false;
	}

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// mListener is null while location is deactivated, so updates that arrive then are
		// dropped.
		if (mListener != null && amapLocation != null) {
			// An error code of 0 means a valid fix. Only then is the blue dot moved and the
			// address, longitude and latitude fields updated.
			if (amapLocation != null && amapLocation.getErrorCode() == 0) {
				mListener.onLocationChanged(amapLocation);// 显示系统小蓝点
				address = amapLocation.getAddress();
				longitude = amapLocation.getLongitude();
				latitude = amapLocation.getLatitude();
				Log.e("Gaode_onLocationChanged", address + longitude + "---"
						+ latitude);
			} else {
				// Failures are only logged with the SDK's code and message, and the stored
				// coordinates keep their last values.
				String errText = "定位失败," + amapLocation.getErrorCode() + ": "
						+ amapLocation.getErrorInfo();
				Log.e("AmapErr", errText);
			}
		}
	}

	/**
	 * 激活定位
	 */
	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		mListener = listener;
		// The client is created only once per activation, so a repeated activate call only
		// replaces the listener.
		if (mlocationClient == null) {
			mlocationClient = new AMapLocationClient(getActivity());
			mLocationOption = new AMapLocationClientOption();
			// 设置定位监听
			mlocationClient.setLocationListener(this);
			// 设置定位模式为低功耗模式
			mLocationOption
					.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
			// 5 * 1000 = 5000 ms between location requests.
			mLocationOption.setInterval(5 * 1000);// 扫描频率
			mlocationClient.setLocationOption(mLocationOption);
			mlocationClient.startLocation();
		}
	}

	/**
	 * 停止定位
	 */
	@Override
	public void deactivate() {
		// Clearing the listener first stops onLocationChanged from forwarding updates, and nulling
		// the client lets a later activate start fresh.
		mListener = null;
		if (mlocationClient != null) {
			mlocationClient.stopLocation();
			mlocationClient.onDestroy();
		}
		mlocationClient = null;
	}

}

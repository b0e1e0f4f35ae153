/*
 * Runs the device-list screen for nearby Bluetooth tags. It finds its views in the host activity's
 * layout and fills a saved-device list from the local database, or from the server when the
 * database is empty. It also takes scan results and search-state changes from BluetoothClass,
 * which fill an add-device list or reconnect saved devices. Taps select, connect or delete devices
 * and start the RSSI and battery timers on MainActivity, and tapping a saved device's avatar takes
 * a camera photo that is stored under DCIM/toux2 and uploaded. Most server calls post their raw
 * JSON reply to the shared handler under a distinct what code, and the handler turns the reply's
 * result code into a toast and database and label updates. Three parallel lists (devices,
 * connection states, alarm flags) are shared with the inner adapter and must keep the same length
 * and order.
 */
package com.lorvovel.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.lorvovel.adapter.BluetoothDeviceIncreaseAdapter;
import com.lorvovel.dialog.MenuDialog;
import com.lorvovel.entity.Bluetooth;
import com.lorvovel.listview.SwipeMenu;
import com.lorvovel.listview.SwipeMenuCreator;
import com.lorvovel.listview.SwipeMenuItem;
import com.lorvovel.method.BluetoothSQLiteClass;
import com.lorvovel.sdk.BluetoothClass;
import com.lorvovel.sdk.Query;
import com.lorvovel.url.NetUrl;
import com.lorvovel.util.NetWorkUtil;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.BitmapCallback;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 蓝牙设备管理Fragment
 */
public class BluetoothFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, BluetoothClass.BluetoothSearchible, AdapterView.OnItemLongClickListener {
	// 添加设备下拉列表
	ListView lv_bluetooth_increase;
	// 已保存设备下拉列表
	public ListView lv_bluetooth_preserve;
	/**
	 * Devices found while searching in add mode; tapping one of them connects it, and the
	 * lost-device report sends one entry per device in this list.
	 */
	public List<BluetoothDevice> list_increase;
	/**
	 * Saved devices shown in the saved list; index i here matches index i in list_isChecked and
	 * list_amn.
	 */
	List<BluetoothDevice> list_preserve;
	/**
	 * Connection state per saved row, passed to the adapter as list_state; getView shows the
	 * disconnect button only for state 3, and rows start at state 1.
	 */
	List<Integer> list_isChecked;
	/**
	 * Alarm flag per saved row: 1 makes the row's avatar blink, 0 stops it.
	 */
	List<Integer> list_amn;
	// 连接蓝牙实例
	public BluetoothClass bluetoothClass;
	// 数据库操作类实例
	public BluetoothSQLiteClass bluetoothSQLiteClass;
	// 已保存设备适配器
	public BluetoothDevicePreserveAdapter preserveAdapter;
	// 添加设备适配器
	public BluetoothDeviceIncreaseAdapter increaseAdapter;
	// 标记，是否处于添加设备状态
	public boolean isIncrease = true;
	// 是否发送报失邮件
	public boolean isSend = false;
	// 用来判断是否是正常连接状态
	public boolean isConnection = true;
	/**
	 * Set to true when a device in the add list is tapped and a connection is attempted.
	 */
	public boolean isPrees = false;
	Button bt_bluetooth_search;
	public Animation animation;
	// 搜索列表TextView
	public TextView tv_search_list;
	// 设备列表TextView
	public TextView tv_device_list;
	private Button bt_setting;
	Display display;
	Bluetooth bluetooth;
	MenuDialog dialog;
	// 标记是否长按
	boolean isLong = false;
	boolean isMove = false;
	RelativeLayout rl_bluetooth_whole;
	private onCloseBluetoothFragment closeBluetoothFragment;
	/**
	 * Static so other classes can read the saved list's layout params after initView stores them.
	 */
	public static ViewGroup.LayoutParams lp_lv_bluetooth_preserve;
	//获取屏幕的宽高
	static int screenWidth;
	static int screenHeight;
	//上传正在拍到的图片到sd卡头像目录下（暂时存储的图片目录）
	public String takePic;
	//当前设备头像文件
	public File jpgFile;
	/**
	 * Holds the row view most recently inflated by the adapter's getView, because getView writes
	 * into this outer field.
	 */
	public View view;
	private String TAG = "BluetoothFragment";
	//头像存放sd卡的路径
	static File fileFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/toux2/");
	public boolean isShow = true;
	Query query;
	/**
	 * Shared client for the two multipart uploads (bindDevice and upDatePhoto); the other requests
	 * go through OkHttpUtils.
	 */
	private final OkHttpClient client = new OkHttpClient();
	FrameLayout fl_bluetooth_increase;
	private double longitude;
	private double latitude;
	/**
	 * Receives server replies on the thread that created the fragment, so the toasts and label
	 * changes below run there and not on network threads. The what codes are 0 for a bind failure,
	 * 1 for bind, 2 for unbind, 3 for a photo update, 5 for a photo upload failure, 6 for a
	 * location upload, 7 for a name change, 8 for reporting a loss, 9 for cancelling a loss and 10
	 * for the device list.
	 */
	public Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Log.e("what", msg.what + "--");
			switch (msg.what) {
				// Sent by bindDevice's onFailure, which carries no body, so only the progress
				// dialog is closed and a failure toast shown.
				case 0:
					MainActivity.getInstance().mDialog.cancel();
					Toast.makeText(MainActivity.getInstance(), R.string.request_server_failed, Toast.LENGTH_SHORT).show();
					break;
				case 1: // 绑定设备
					MainActivity.getInstance().mDialog.cancel();
					String result = (String) msg.obj;
					Log.e("result", result);
					String  message =getMessage(result);
					// getCode returns "" when the reply is not JSON or has no "result" key, and ""
					// matches no branch here, so only the dialog is closed.
					String code = getCode(result);
					Log.e("code", code + "");
					if (code.equals("0")) {
						Log.e("mPostion", mPostion + "");
						Toast.makeText(MainActivity.getInstance(),R.string.bind_device_successfully,
							Toast.LENGTH_SHORT).show();
						MainActivity.getInstance().tv_bangding.setText(getResources().getString(R.string.relieve_bound));
						// The database row is looked up by the currently selected device, so
						// bluetoothClass.getDevice() must be set and a saved row must exist for it
						// when a bind reply arrives.
						bluetooth = bluetoothSQLiteClass.SelectBluetooth(bluetoothClass.getDevice().getAddress());
						bluetooth.setIsBind("yes");
						bluetoothSQLiteClass.UpdateBluetooth(bluetooth);
					} else if (code.equals("7")) {
						MainActivity.getInstance().mDialog.cancel();
						Toast.makeText(MainActivity.getInstance(),R.string.the_device_has_been_bound,
								Toast.LENGTH_SHORT).show();
					} else if (code.equals("1")) {
						Toast.makeText(MainActivity.getInstance(),R.string.user_not_logined_in,
								Toast.LENGTH_SHORT).show();
					} else if (code.equals("2")) {
						Toast.makeText(MainActivity.getInstance(),R.string.incomplete_device_information,
								Toast.LENGTH_SHORT).show();
					} else if (code.equals("3")) {
						Toast.makeText(MainActivity.getInstance(),R.string.user_does_not_exist,
								Toast.LENGTH_SHORT).show();
					} else if (code.equals("4")) {
						Toast.makeText(MainActivity.getInstance(),R.string.bind_user_exception,
								Toast.LENGTH_SHORT).show();
					} else if (code.equals("5")) {
						Toast.makeText(MainActivity.getInstance(),R.string.user_not_activated,
								Toast.LENGTH_SHORT).show();
					}
					Log.e(TAG, result);
					break;
				case 2: // 解绑
					MainActivity.getInstance().mDialog.cancel();
					String reult1 = (String) msg.obj;
					message =getMessage(reult1);
					String code1 = getCode(reult1);
					// On success both the bind and lost flags are reset to "no", because an
					// unbound device is also shown as not missing.
					if (code1.equals("0")) {
						Toast.makeText(MainActivity.getInstance(), R.string.device_unbound_successfully,
								Toast.LENGTH_SHORT).show();
						MainActivity.getInstance().tv_bangding.setText(getResources().getString(R.string.unbound));
						bluetooth = bluetoothSQLiteClass.SelectBluetooth(bluetoothClass.getDevice().getAddress());
						bluetooth.setIsBind("no");
						bluetooth.setIsLost("no");
						bluetoothSQLiteClass.UpdateBluetooth(bluetooth);
						MainActivity.getInstance().tv_baoshi.setText(getResources().getString(R.string.not_missing));
					} else if (code1.equals("1")) {
						Toast.makeText(MainActivity.getInstance(),R.string.user_not_logined_in,
							Toast.LENGTH_SHORT).show();
					} else if (code1.equals("2")) {
						Toast.makeText(MainActivity.getInstance(),R.string.mac_is_empty,
								Toast.LENGTH_SHORT).show();
					} else if (code1.equals("3")) {
						Toast.makeText(MainActivity.getInstance(),R.string.user_does_not_exist,
								Toast.LENGTH_SHORT).show();
					} else if (code1.equals("4")) {
						Toast.makeText(MainActivity.getInstance(),R.string.user_not_activated,
								Toast.LENGTH_SHORT).show();
					} else if (code1.equals("5")) {
						Toast.makeText(MainActivity.getInstance(),R.string.device_not_bound,
								Toast.LENGTH_SHORT).show();
					} else if (code1.equals("6")) {
						Toast.makeText(MainActivity.getInstance(),R.string.an_exception_occurred_on_device_unbound,
								Toast.LENGTH_SHORT).show();
					}
					Log.e(TAG, reult1);
					break;

				// Reply to upDatePhoto; the local avatar file was already written before the
				// upload, so only a toast follows.
				case 3: // 修改设备头像
					MainActivity.getInstance().mDialog.cancel();
					String result2 = (String) msg.obj;
					message =getMessage(result2);
					String code2 = getCode(result2);
					Log.e("code", code2 + "");
					if (code2.equals("0")) {
						Toast.makeText(MainActivity.getInstance(),R.string.head_updated_successfully,
								Toast.LENGTH_SHORT).show();
					} else if (code2.equals("1")) {
						Toast.makeText(MainActivity.getInstance(),R.string.user_not_logined_in,
								Toast.LENGTH_SHORT).show();
					} else if (code2.equals("2")) {
						Toast.makeText(MainActivity.getInstance(),R.string.incomplete_device_information,
								Toast.LENGTH_SHORT).show();
					} else if (code2.equals("3")) {
						Toast.makeText(MainActivity.getInstance(),R.string.user_does_not_exist,
								Toast.LENGTH_SHORT).show();
					} else if (code2.equals("4")) {
						Toast.makeText(MainActivity.getInstance(),R.string.user_not_activated,
								Toast.LENGTH_SHORT).show();
					} else if (code2.equals("5")) {
						Toast.makeText(MainActivity.getInstance(),R.string.device_not_bound,
								Toast.LENGTH_SHORT).show();
					} else if (code2.equals("6")) {
						Toast.makeText(MainActivity.getInstance(),R.string.modify_device_head_to_appear_abnormal,
								Toast.LENGTH_SHORT).show();
					}
					Log.e(TAG, result2);
					break;
				// Sent by upDatePhoto's onFailure.
				case 5:
					MainActivity.getInstance().mDialog.cancel();
					Toast.makeText(MainActivity.getInstance(), R.string.request_server_failed, Toast.LENGTH_SHORT).show();
					break;
				// Unlike the other cases, this one closes no progress dialog, since sendLostInfo
				// is not paired with one here.
				case 6: // 上传定位信息
					String result5 = (String) msg.obj;
					Log.e(TAG, result5);
					message =getMessage(result5);
					String code5 = getCode(result5);
					if (code5.equals("0")) {
						Toast.makeText(MainActivity.getInstance(), R.string.location_information_uploaded_successfully,
								Toast.LENGTH_SHORT).show();
					} else if (code5.equals("1")) {
						Toast.makeText(MainActivity.getInstance(),R.string.incomplete_device_information,
								Toast.LENGTH_SHORT).show();
					} else if (code5.equals("2")) {
						Toast.makeText(MainActivity.getInstance(),R.string.device_does_not_exist,
								Toast.LENGTH_SHORT).show();
					} else if (code5.equals("3")) {
						Toast.makeText(MainActivity.getInstance(),R.string.abnormal_upload_of_position_information,
								Toast.LENGTH_SHORT).show();
					} else if (code5.equals("4")) {
						Toast.makeText(MainActivity.getInstance(),R.string.user_not_logined_in,
								Toast.LENGTH_SHORT).show();
					}
					break;
				// Reply to updateDeviceName; only a toast follows, and the database name is not
				// changed here.
				case 7: // 修改设备名称
					MainActivity.getInstance().mDialog.cancel();
					String result6 = (String) msg.obj;
					Log.e(TAG, result6);
					message =getMessage(result6);
					String code6 = getCode(result6);

					if (code6.equals("0")) {
						Toast.makeText(MainActivity.getInstance(),R.string.modify_device_name_successfully,
								Toast.LENGTH_SHORT).show();
					} else if (code6.equals("1")) {
						Toast.makeText(MainActivity.getInstance(),R.string.user_not_logined_in,
								Toast.LENGTH_SHORT).show();
					} else if (code6.equals("2")) {
						Toast.makeText(MainActivity.getInstance(),R.string.incomplete_device_information,
								Toast.LENGTH_SHORT).show();
					} else if (code6.equals("3")) {
						Toast.makeText(MainActivity.getInstance(),R.string.user_does_not_exist,
								Toast.LENGTH_SHORT).show();
					} else if (code6.equals("4")) {
						Toast.makeText(MainActivity.getInstance(),R.string.user_not_activated,
								Toast.LENGTH_SHORT).show();
					} else if (code6.equals("5")) {
						Toast.makeText(MainActivity.getInstance(),R.string.device_not_bound,
								Toast.LENGTH_SHORT).show();
					} else if (code6.equals("6")) {
						Toast.makeText(MainActivity.getInstance(),R.string.modify_device_name_exception,
								Toast.LENGTH_SHORT).show();
					}
					break;
					
				// Reply to baoshiDevice; code "0" and code "6" both store isLost "yes" and switch
				// the label, but only "0" shows a toast.
				case 8: // 设置设备报失
					MainActivity.getInstance().mDialog.cancel();
					String result7 = (String) msg.obj;
					Log.e(TAG, result7);
					String message7 =getMessage(result7);
					String code7 = getCode(result7);
					if (code7.equals("0")) {
						MainActivity.getInstance().tv_baoshi.setText(getResources().getString(R.string.relieve_missing));
						bluetooth = bluetoothSQLiteClass.SelectBluetooth(bluetoothClass.getDevice().getAddress());
						bluetooth.setIsLost("yes");
						bluetoothSQLiteClass.UpdateBluetooth(bluetooth);
						
						Toast.makeText(MainActivity.getInstance(), R.string.missing_successfully, Toast.LENGTH_SHORT).show();
					}else if (code7.equals("6")) {
						// Same database and label update as code "0", without the success toast.
						MainActivity.getInstance().tv_baoshi.setText(getResources().getString(R.string.relieve_missing));
						bluetooth = bluetoothSQLiteClass.SelectBluetooth(bluetoothClass.getDevice().getAddress());
						bluetooth.setIsLost("yes");
						bluetoothSQLiteClass.UpdateBluetooth(bluetooth);
					}else if (code7.equals("1")) {
						Toast.makeText(MainActivity.getInstance(), R.string.the_user_is_not_logged_in_or_not_activated, Toast.LENGTH_SHORT).show();
					}else if (code7.equals("2")) {
						Toast.makeText(MainActivity.getInstance(), R.string.mac_is_empty, Toast.LENGTH_SHORT).show();
					}else if (code7.equals("3")) {
						Toast.makeText(MainActivity.getInstance(), R.string.missing_exception, Toast.LENGTH_SHORT).show();
					}else if (code7.equals("5")) {
						Toast.makeText(MainActivity.getInstance(), R.string.the_device_is_not_bound, Toast.LENGTH_SHORT).show();
					}else if (code7.equals("4")) {
						Toast.makeText(MainActivity.getInstance(), R.string.the_device_does_not_belong_to_you_can_not_relieve_missing, Toast.LENGTH_SHORT).show();
					}
					break;
					
				// Reply to unbaoshiDevice; on "0" the row's isLost goes back to "no" and the label
				// reads not missing.
				case 9:
					MainActivity.getInstance().mDialog.cancel();
					String result8 = (String) msg.obj;
					Log.e(TAG, result8);
					String message8 =getMessage(result8);
					String code8 = getCode(result8);
					if (code8.equals("0")) {
						MainActivity.getInstance().tv_baoshi.setText(getResources().getString(R.string.not_missing));
						bluetooth = bluetoothSQLiteClass.SelectBluetooth(bluetoothClass.getDevice().getAddress());
						bluetooth.setIsLost("no");
						bluetoothSQLiteClass.UpdateBluetooth(bluetooth);
						
						Toast.makeText(MainActivity.getInstance(), R.string.relieve_missing_successfully, Toast.LENGTH_SHORT).show();
					}else if (code8.equals("1")) {
						Toast.makeText(MainActivity.getInstance(), R.string.the_user_is_not_logged_in_or_not_activated, Toast.LENGTH_SHORT).show();
					}else if (code8.equals("2")) {
						Toast.makeText(MainActivity.getInstance(), R.string.mac_is_empty, Toast.LENGTH_SHORT).show();
					}else if (code8.equals("3")) {
						Toast.makeText(MainActivity.getInstance(), R.string.relieve_missing_exception, Toast.LENGTH_SHORT).show();
					}else if (code8.equals("4")) {
						Toast.makeText(MainActivity.getInstance(), R.string.the_device_does_not_belong_to_you_can_not_relieve_missing, Toast.LENGTH_SHORT).show();
					}else if (code8.equals("5")) {
						Toast.makeText(MainActivity.getInstance(), R.string.device_does_not_exist, Toast.LENGTH_SHORT).show();
					}
					break;
					
				// Reply to fdqfindAll, which initData calls only when the local database has no
				// devices. Each server entry is stored locally and added to the saved list.
				case 10: // 获取所有已绑定的设备
					String result9 = (String) msg.obj;
					Log.e(TAG, result9);
					message =getMessage(result9);
					String code9 = getCode(result9);
					Log.e("result9", result9 + "");
					JSONObject jsonObject;
					try {
						// The whole entry loop sits inside this try, so a JSON error in any entry
						// stops the remaining entries and skips the adapter rebuild, and the empty
						// catch shows no toast.
						jsonObject = new JSONObject(result9);
						
						if (code9.equals("0")) {
							Toast.makeText(getActivity(), R.string.query_all_devices_successfully, Toast.LENGTH_SHORT).show();
							JSONArray jsonArray = jsonObject.getJSONArray("data");
							for (int i = 0; i < jsonArray.length(); i++) {
								Bluetooth bluetooth = new Bluetooth();
								final JSONObject jsonObject2 = (JSONObject) jsonArray.get(i);
								bluetooth.setName(jsonObject2.getString("name"));
								// The server sends the MAC in number form, so numberToMac turns it
								// back into colon form before it is stored; for example
								// "4142AABBCCDDEEFF" becomes "AA:BB:CC:DD:EE:FF".
								bluetooth.setAddress(numberToMac(jsonObject2.getString("mac")));
								bluetooth.setIsBind("yes");
								// fstatus "0" marks the device lost and "1" not lost; any other
								// value leaves isLost as a new Bluetooth object holds it.
								String fstatus = jsonObject2.getString("fstatus");
								if (fstatus.equals("0")) {
									bluetooth.setIsLost("yes");
								} else if (fstatus.equals("1")) {
									bluetooth.setIsLost("no");
								}
								String url = jsonObject2.getString("photo");
								BluetoothDevice bluetoothDevice1 = bluetoothClass.bluetoothAdapter
										.getRemoteDevice(numberToMac(jsonObject2.getString("mac")));
								Log.e("url", bluetoothDevice1.getAddress() + "");
								// The avatar download completes later, and saveToSDCard1 then
								// looks up the row by the same converted address, which
								// InsertBluetooth adds at the end of this loop iteration.
								OkHttpUtils.get().url(url).build().execute(new BitmapCallback() {
									@Override
									public void onError(Call arg0, Exception arg1, int arg2) {
										Log.e("onError", "下载图片失败");
									}
									@Override
									public void onResponse(Bitmap arg0, int id) {
										Log.e("onResponse", "下载图片成功");
										try {
											saveToSDCard1(Bitmap2Bytes(arg0),numberToMac(jsonObject2.getString("mac")));
											Thread.sleep(500);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
								// Each server entry adds one row to all three parallel lists: the
								// device, state 1 and alarm flag 0.
								list_preserve.add(bluetoothDevice1);
								list_isChecked.add(1);
								list_amn.add(0);
								bluetoothSQLiteClass.InsertBluetooth(bluetooth);
							}
							// The adapter is rebuilt over the same list objects so the list view
							// shows the newly added rows.
							preserveAdapter = new BluetoothDevicePreserveAdapter(MainActivity.getInstance(), list_preserve,
										list_isChecked, list_amn);
							lv_bluetooth_preserve.setAdapter(preserveAdapter);
							// Leaving add mode makes BluetoothDevices reconnect saved devices
							// instead of listing new ones.
							isIncrease = false;
							// Removing any pending reconnect before posting keeps at most one
							// reconnect queued on this handler; it runs 2000 ms later.
							handler.removeCallbacks(MainActivity.getInstance().runnableReconnect);
							handler.postDelayed(MainActivity.getInstance().runnableReconnect, 2000);
						} else if (code9.equals("3")) { // 用户未绑定任何设备
							Toast.makeText(getActivity(), R.string.the_user_is_not_bound_to_any_device, Toast.LENGTH_SHORT).show();
						} else if (code9.equals("1")) {
							Toast.makeText(getActivity(), R.string.user_not_logined_in, Toast.LENGTH_SHORT).show();
						} else if (code9.equals("2")) {
							Toast.makeText(getActivity(), R.string.user_not_activated, Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						
					}
					break;
	
				}
		}
	};
	/**
	 * The listener must be set before a connected saved row is tapped, because onItemClick calls
	 * it without a null check.
	 */
	public void setonCloseBluetoothFragment(onCloseBluetoothFragment closeBluetoothFragment){
		this.closeBluetoothFragment = closeBluetoothFragment;
	}
	
	/**
	 * Lets the host learn which saved device the user selected; it receives that device's database
	 * row.
	 */
	public interface onCloseBluetoothFragment{
		
		public void onCloseBluetooth(Bluetooth bluetooth);
	}
	
	@Override
	public void onAttach(Activity activity) {
		System.out.println("BluetoothFragment---onAttach");
		super.onAttach(activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.e("BluetoothFragment", "onCreate");
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		System.out.println("BluetoothFragment---onCreateView");
		// Both calls find views through getActivity(), so the activity's layout must already
		// contain the list views and buttons by the time the fragment creates its view.
		initView();
		initData();
		return null;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		System.err.println("BluetoothFragment---onActivityCreated");
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Reads the "result" field of a server reply; for example {"result":"7","message":"x"} gives
	 * "7". A parse failure or a missing key leaves "", which no handler branch matches.
	 */
	public String getCode(String response){
		String code = "";
		try {
			code = new JSONObject(response).getString("result");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return code;
	}
	/**
	 * Reads the "message" field the same way, returning "" when the reply cannot be parsed.
	 */
	public String getMessage(String response){
		String message = "";
		try {
			message = new JSONObject(response).getString("message");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return message;
	}
	
	@Override
	public void onStart() {
		System.err.println("BluetoothFragment---onStart");
		super.onStart();
	}
	
	@Override
	public void onResume() {
		System.err.println("BluetoothFragment---onResume");
		
		// The header texts are set again on each resume, so they follow the current resources.
		tv_device_list.setText(R.string.device_list);
		tv_search_list.setText(R.string.search_list);
		// The avatar click sets isToux to true before the camera opens, and returning to this
		// fragment clears it.
		MainActivity.getInstance().application.isToux = false;
		super.onResume();
	}
	
	@Override
	public void onPause() {
		System.err.println("BluetoothFragment---onPause");
		super.onPause();
	}
	
	@Override
	public void onStop() {
		System.err.println("BluetoothFragment---onStop");
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		System.err.println("BluetoothFragment---onDestroy");
		super.onDestroy();
	}
	
	/**
	 * Looks up the views in the activity's window rather than in a fragment view, and sets up the
	 * click handlers for both lists and both buttons.
	 */
	private void initView() {
		WindowManager m = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		display = m.getDefaultDisplay();
		Log.e("initView", MainActivity.getInstance()+"--"+getActivity()+"");
		tv_device_list = (TextView) getActivity().findViewById(R.id.tv_device_list);
		tv_search_list = (TextView) getActivity().findViewById(R.id.tv_search_list);
		lv_bluetooth_preserve = (ListView) getActivity().findViewById(R.id.lv_bluetooth_preserve);
		bt_setting = (Button) getActivity().findViewById(R.id.bt_setting);
		
		SwipeMenuCreator creator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				//创建，打开按钮
				SwipeMenuItem openItem = new SwipeMenuItem(getActivity());
				//设置背景颜色
				openItem.setBackground(new ColorDrawable(Color.rgb(0xC9, 0xC9, 0xCE)));
				//设置宽度
				openItem.setWidth(dp2px(90));
				//设置标题
				openItem.setTitle("打开");
				//设置标题大小
				openItem.setTitleSize(18);
				//设置颜色
				openItem.setTitleColor(Color.WHITE);
				//添加进menu
				menu.addMenuItem(openItem);
				// 创建删除按钮
				SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity());
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,0x3F, 0x25)));
				deleteItem.setWidth(dp2px(90));
				deleteItem.setIcon(R.drawable.ic_launcher);
				//添加进menu
				menu.addMenuItem(deleteItem);
			}
		};
		
		lv_bluetooth_increase = (ListView) getActivity().findViewById(R.id.lv_bluetooth_increase);
		bt_bluetooth_search = (Button) getActivity().findViewById(R.id.bt_bluetooth_search);
		
		rl_bluetooth_whole = (RelativeLayout) getActivity().findViewById(R.id.fl_bluetooth_whole);
		ViewGroup.LayoutParams lp_fl_bluetooth_whole = rl_bluetooth_whole.getLayoutParams();
		
		// The header bar takes 6% of the screen height; for a height of 1920 px that is
		// (int)(115.2) = 115 px.
		lp_fl_bluetooth_whole.height = (int) (display.getHeight() * 0.06);
		
		// The params object is kept in a static field instead of a copy, so a change made through
		// it applies to the list view.
		lp_lv_bluetooth_preserve = lv_bluetooth_preserve.getLayoutParams();
		
		
		
		lv_bluetooth_preserve.setOnItemClickListener(this);
		lv_bluetooth_preserve.setOnItemLongClickListener(this);
		lv_bluetooth_increase.setOnItemClickListener(this);
		bt_bluetooth_search.setOnClickListener(this);
		bt_setting.setOnClickListener(this);
	}
	
	
	/**
	 * Converts dp to pixels using the screen density; for example 90 dp at density 3.0 gives 270
	 * px.
	 */
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}
	
	/**
	 * Must run after initView, because it sets adapters on the list views that initView found.
	 */
	private void initData() {
		Log.e("initData", "initData--");
		// The "setting" preferences supply uid, map, isTourist and setname for the rest of the
		// fragment.
		sp = MainActivity.getInstance().getSharedPreferences("setting", Context.MODE_PRIVATE);
		
		WindowManager windowManager = getActivity().getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		// The three saved-list lists start empty and are filled together, one entry each per
		// device, so their indexes line up.
		list_isChecked = new ArrayList<Integer>();
		list_amn = new ArrayList<Integer>();
		list_increase = new ArrayList<BluetoothDevice>();
		list_preserve = new ArrayList<BluetoothDevice>();
		// The status bar height is measured here for the menu dialog, so the activity window must
		// already exist.
		dialog = new MenuDialog(MainActivity.getInstance(), getStatusHeight(MainActivity.getInstance()));
		bluetoothClass = BluetoothClass.getBluetoothClass();
		// Registers this fragment for BluetoothClass's scan-result and search-state callbacks.
		bluetoothClass.setBluetoothSearchible(this);
		bluetoothSQLiteClass = new BluetoothSQLiteClass(MainActivity.getInstance());
		increaseAdapter = new BluetoothDeviceIncreaseAdapter(MainActivity.getInstance(), list_increase);
		lv_bluetooth_increase.setAdapter(increaseAdapter);
		// With saved rows present, the list is built from the database and a reconnect is
		// scheduled; otherwise the device list is fetched from the server using the stored uid, or
		// "-1" when none is stored.
		if (bluetoothSQLiteClass.SelectBluetooth().size() > 0) {
			lv_bluetooth_preserve.setVisibility(View.VISIBLE);
			// The order of this list sets the adapter row order, which BluetoothDevices relies on
			// when it passes a database index to setState.
			List<Bluetooth> list = bluetoothSQLiteClass.SelectBluetooth();
			for (int i = 0; i < list.size(); i++) {
				BluetoothDevice bluetoothDevice = bluetoothClass.bluetoothAdapter
						.getRemoteDevice(list.get(i).getAddress());
				list_preserve.add(bluetoothDevice);
				list_isChecked.add(1);
				list_amn.add(0);
			}
			preserveAdapter = new BluetoothDevicePreserveAdapter(MainActivity.getInstance(), list_preserve, list_isChecked,
					list_amn);
			lv_bluetooth_preserve.setAdapter(preserveAdapter);
			isIncrease = false;
			// Removing any pending reconnect before scheduling keeps only one reconnect queued,
			// 2000 ms out.
			handler.removeCallbacks(MainActivity.getInstance().runnableReconnect);
			handler.postDelayed(MainActivity.getInstance().runnableReconnect,2000 );
		}else{
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					fdqfindAll(sp.getString("uid", "-1"));
				}
			});
		}
		// Runs on both branches, so the saved list always has an adapter even when the database is
		// empty; a device-list reply later replaces it.
		preserveAdapter = new BluetoothDevicePreserveAdapter(MainActivity.getInstance(), list_preserve, list_isChecked, list_amn);
		lv_bluetooth_preserve.setAdapter(preserveAdapter);
	}
	
		@Override
		public void SearchState(int state) {
		Log.e("SearchState", state+"");
		switch (state) {
			case -2:
				// Replaces both lists with new empty ones; the add-list adapter gets the new list
				// on the next setList call in BluetoothDevices.
				list_increase = new ArrayList<BluetoothDevice>();
				list_preserve = new ArrayList<BluetoothDevice>();
				break;
			case -1:
				// A lost-device report is sent only when isSend was set by a manual search and has
				// not been cleared by tapping a found device or by an earlier report.
				isConnection = false;
				Log.e("isSend", isSend+"");
				/** 
				 * 发送邮件
				 * 1.获取定位信息，纬度，经度，地址，时间
				 * 2.请求服务器发送邮件
				 */
				if(isSend){
					handler.post(new Runnable() {

						@Override
						public void run() {
							try {
								Date date = new Date();
								SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								// With "gaode" the AMap client finds the location and its listener
								// sends the report; any other value uses MainActivity's last
								// coordinates with the platform Geocoder.
								if(sp.getString("map", "google").equals("gaode")){
									AMapLocationClient mlocationClient = null;
									AMapLocationClientOption mLocationOption = null;
									//初始化定位
									mlocationClient = new AMapLocationClient(getActivity());
									//初始化定位参数
									mLocationOption = new AMapLocationClientOption();
									//设置定位模式为高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
									mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
									// One-shot mode, so the listener fires once per lost event
									// instead of repeatedly.
									mLocationOption.setOnceLocation(true);
									//设置定位参数
									mlocationClient.setLocationOption(mLocationOption);
									//设置定位回调监听
									mlocationClient.setLocationListener(listener);
									// 启动定位
									mlocationClient.startLocation();
								}else{
									// 得到一个地址编译器开始获取正在地址
									Geocoder geocoder = new Geocoder(MainActivity.getInstance());
									try {
										
										// These are copied into the fragment fields so that the
										// send guard below can test them.
										longitude = MainActivity.getInstance().longitude;
										latitude = MainActivity.getInstance().latitude;
										// 解析获取到的纬度，经度生成地址
										List<Address> list = geocoder.getFromLocation(latitude, longitude, 1);
										if(list.size() > 0){
											String address1 = list.get(0).getAddressLine(0);
											String locality = list.get(0).getLocality();// 市区名称
											String adminArea = list.get(0).getAdminArea();// 省名称
											String countryName = list.get(0).getCountryName();// 国家名称
											String postalCode = list.get(0).getPostalCode();// 邮编
											String featureName = list.get(0).getFeatureName();// 街道名称
											// The fallback address joins country, province and
											// city with the feature name when there is one; a null
											// part is added as the text "null".
											if(featureName != null){
												address = countryName+""+adminArea+""+locality+""+featureName+"";
											}else{
												address = countryName+""+adminArea+""+locality+"";
											}
											Log.e("geocoder", address1+"--"
													+locality+"--"
													+adminArea+"--"
													+countryName+"--"
													+postalCode+"--"
													+featureName+"");
											
											JSONArray jsonArray = new JSONArray();
											JSONObject jsonObject = new JSONObject();
											// The array is put into the object before it is
											// filled; org.json keeps the reference, so the entries
											// added in the loop appear in toString().
											jsonObject.put("data", jsonArray);
											// One entry per device found in add mode, each
											// carrying the same coordinates, address and time.
											for (int i = 0; i < list_increase.size(); i++) {
												JSONObject object = new JSONObject();
												object.put("mac", macToNumber(list_increase.get(i).getAddress()));
												object.put("name", list_increase.get(i).getName());
												object.put("jingdu", longitude +"");
												object.put("weidu", latitude +"");
												
												// The Geocoder's first address line is used when
												// present; the composed address is the fallback.
												if(!TextUtils.isEmpty(address1)){
													object.put("address", address1);
												}else{
													object.put("address", address);
												}
												object.put("time",simpleDateFormat.format(date));
												jsonArray.put(object);
											}
											Log.e("content", jsonObject.toString());
											String content = jsonObject.toString();
											Log.e("aaa", longitude+"--"+latitude+"--"+address+"--"+isSend);
											// 后记请求服务器，上传数据
											if (longitude != 0 && latitude != 0&&!TextUtils.isEmpty(address)&&isSend) {
												OkHttpUtils.post().url(NetUrl.SEND_BAO_SHI_EMAIL)
													.addParams("JSONStr", content).build()
													.execute(new StringCallback() {

														@Override
														public void onError(Call arg0, Exception arg1, int arg2) {
															Log.e("onResponse", "请求失败");
															Toast.makeText(getActivity(),
																	R.string.request_server_failed, Toast.LENGTH_SHORT).show();
															// isSend is cleared after either outcome, so one
															// lost event sends at most one report until the next
															// manual search sets it again.
															isSend = false;
														}

														@Override
														public void onResponse(String arg0, int arg1) {
															String code = getCode(arg0);
															if (code.equals("0")) {
																Toast.makeText(getActivity(),
																		R.string.send_mail_stolen_equipment_successfully, Toast.LENGTH_SHORT).show();
															}else if(code.equals("1")){
																Toast.makeText(getActivity(),
																		R.string.json_string_is_empty, Toast.LENGTH_SHORT).show();
															}else if(code.equals("2")){
																Toast.makeText(getActivity(),
																		R.string.send_mail_reported_abnormal_equipment, Toast.LENGTH_SHORT).show();
															}
															Log.e("onResponse", arg0);
															isSend = false;
														}
													});
											}
										}
									} catch (IOException e3) {
										e3.printStackTrace();
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						
						}
					});
				}
				// Turns the RSSI filter in BluetoothDevices off again until the next manual
				// search.
				isShow = true;
				
				break;
			}
		}
	/**
	 * 搜索蓝牙监听循环回调
	 */
	@Override
	public void BluetoothDevices(final BluetoothDevice device, int rssi) {
		// Devices without a name are skipped, because the filter below matches on name prefixes.
		if(device.getName()!=null){
			// Only one of four fixed name prefixes passes the filter below.
			if(isShow){
				if (device.getName().startsWith("All Tracker")||device.getName().startsWith("ANYTAG")||device.getName().startsWith("iTAG")||device.getName().startsWith("T+T")) {
					Log.e("BluetoothDevices", device.getName()+"------"+rssi);
					if (bluetoothSQLiteClass.SelectBluetooth().size() > 0) {
						// 如果数据库中存在记录
						Boolean isSame = false;
						List<Bluetooth> list = bluetoothSQLiteClass.SelectBluetooth();
						List<BluetoothDevice> list_device = new ArrayList<BluetoothDevice>();
						for (int i = 0; i < list.size(); i++) {
							//这里的蓝牙有的带冒号，有的不带冒号，所以我就统一去掉冒号与数据库中查询是否有相同的设备
							String device_address = String.valueOf(device.getAddress()).replace(":", "").toLowerCase();
							String list_address = String.valueOf(list.get(i).getAddress()).replace(":", "").toLowerCase();
							
							if (device_address.equals(list_address)) {
								// 当前端蓝牙设备等于保存的蓝牙中(并且是在增加设备中)
								if (isIncrease) {
									// isSame stops the device being added to the add list as new;
									// the break ends the database scan at the first match.
									isSame = true;
									// A device that is already connected is not connected again.
									if(!MainActivity.getInstance().listConnectedDevice.contains(device)){
										// 当前设备不在已连接的设备列表中
										bluetoothClass.connectBluetooth(device);
									}
									break;
								// 不在添加设备中
								} else {// 判断当前设备是否在已保存列表中，已连接的设备不加入已保存的列表，只要没连接上已保存列表中都添加
									Log.e("device_address", "device_address");
									list_device.add(device);
									// i is the device's index in the database list, used here as
									// the adapter row; this holds only while the rows keep the
									// database order that initData builds.
									preserveAdapter.setState(1, i,0);
									
									// Each connect is delayed 500 ms and gated on
									// MainActivity.isStart, so saved devices found close together
									// connect one at a time, up to 5 connected.
									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											// 目的是当连接其中一个设备时，下一个连接的操作推后500毫秒在上一个连接命令结束
											if (MainActivity.getInstance().isStart&&
													MainActivity.getInstance().listConnectedDevice.size() < 5) {
												// Clearing isStart lets only the first queued
												// runnable connect; the others skip until isStart is
												// set true again.
												MainActivity.getInstance().isStart = false;
												bluetoothClass.connectBluetooth(device);
											}
										}
									}, 500);
									
								}
							}
						}
						// 不在保存列表中
						if (isIncrease) {
							// Only devices not found in the database are added to the add list;
							// the list is not checked for an earlier copy of the same device.
							if (!isSame) {
								list_increase.add(device);
								increaseAdapter.setList(list_increase);
							}
						} 
					} else {
						// With an empty database every matching device goes to the add list,
						// whatever isIncrease is.
						list_increase.add(device);
						increaseAdapter.setList(list_increase);
					}
				}
			}else{
				if (device.getName().startsWith("All Tracker")||device.getName().startsWith("ANYTAG")||device.getName().startsWith("iTAG")||device.getName().startsWith("T+T")) {
					// After a manual search only strong signals count; for example -55 dBm passes
					// and -70 dBm is ignored.
					if(rssi > -60){
						Log.e("serachDevices", device.getName()+"*********"+rssi);
						if (bluetoothSQLiteClass.SelectBluetooth().size() > 0) {
							// 如果数据库中存在记录
							Boolean isSame = false;
							List<Bluetooth> list = bluetoothSQLiteClass.SelectBluetooth();
							List<BluetoothDevice> list_device = new ArrayList<BluetoothDevice>();
							for (int i = 0; i < list.size(); i++) {
								//这里的蓝牙有的带冒号，有的不带冒号，所以我就统一去掉冒号与数据库中查询是否有相同的设备
								String device_address = String.valueOf(device.getAddress()).replace(":", "").toLowerCase();
								String list_address = String.valueOf(list.get(i).getAddress()).replace(":", "").toLowerCase();
								
								if (device_address.equals(list_address)) {
									// 当前端蓝牙设备等于保存的蓝牙中(并且是在增加设备中)
									if (isIncrease) {
										isSame = true;
										if(!MainActivity.getInstance().listConnectedDevice.contains(device)){
											// 当前设备不在已连接的设备列表中
											bluetoothClass.connectBluetooth(device);
										}
										break;
									// 不在添加设备中
									} else {// 判断当前设备是否在已保存列表中，已连接的设备不加入已保存的列表，只要没连接上已保存列表中都添加
										Log.e("device_address", "device_address");
										list_device.add(device);
										preserveAdapter.setState(1, i,0);
										
										new Handler().postDelayed(new Runnable() {
											@Override
											public void run() {
												// 目的是当连接其中一个设备时，下一个连接的操作推后500毫秒在上一个连接命令结束
												if (MainActivity.getInstance().isStart
														&&MainActivity.getInstance().listConnectedDevice.size() < 5) {
													MainActivity.getInstance().isStart = false;
													bluetoothClass.connectBluetooth(device);
												}
											}
										}, 500);
										
									}
								}
							}
							// 不在保存列表中
							if (isIncrease) {
								if (!isSame) {
									list_increase.add(device);
									increaseAdapter.setList(list_increase);
								}
							} 
						} else {
							list_increase.add(device);
							increaseAdapter.setList(list_increase);
						}
					}
				
				}
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_setting: // 启动设置页面activity
			startActivity(new Intent(getActivity(), SettingActivity.class));
			break;
		case R.id.bt_bluetooth_search: // 点击搜索设备
			// Nothing happens while the Bluetooth adapter is off.
			if (bluetoothClass.isBluetoothOpen()) {
				bt_bluetooth_search.clearAnimation();
				bt_bluetooth_search.startAnimation(AnimationUtils.loadAnimation(MainActivity.getInstance(), R.anim.xhym));
				// The running search is stopped first, and the restart runs 100 ms later instead
				// of straight after the stop.
				bluetoothClass.stopSearchBluetooth();
				new Handler().postDelayed(new Runnable() {
					public void run() {
						// These flags set add mode, send a lost report when the search ends, and
						// turn on the RSSI filter.
						isIncrease = true;
						isSend = true;
						isShow = false;
						
						list_increase.clear();
						bluetoothClass.searchBluetooth();
					}
				}, 100);
			}
			break;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		switch (parent.getId()) {
		
		case R.id.lv_bluetooth_preserve: // 单击已保存蓝牙，连接蓝牙
			
			// isLong, set by a long press, blocks both connect branches for one tap and is cleared
			// at the end of this case.
			if(preserveAdapter.getList_state().get(position) == 3&&!isLong){
				// 获取当前设备的报警状态
				final int isam = preserveAdapter.getList_am().get(position);
				// 如果点击的是当前的设备不发送报警命令（则防止一点设备是出现连续发送多次）
				if(bluetoothClass.getDevice() != null){
					// Switching to a different device first sends the single byte 0x00 to the
					// previously selected device, then matches the main icon's blinking to the new
					// row's alarm flag.
					if(!bluetoothClass.getDevice().equals(preserveAdapter.getList_BluetoothDevice().get(position))){
						byte closeAlarm[] = {(byte)0x00};
						// 向之前的设备发送关闭报警命令
						MainActivity.getInstance().bluetoothClass.sendData1(closeAlarm, bluetoothClass.getDevice());
						
						if(isam == 1){
							// 设置当前点击项闪烁
							MainActivity.getInstance().setFlickerAnimation(MainActivity.getInstance().bt_tubiao);
							MainActivity.getInstance().isrun = true;
						}else if(isam == 0){
							MainActivity.getInstance().bt_tubiao.clearAnimation();
							MainActivity.getInstance().isrun = false;
						}
					}else{
						MainActivity.getInstance().showContent();
					}
				}

				// 如果所有设备连接成功，但没有开启报警位监听则开启
				if (bluetoothClass.isConnectedAll()) {
					// The connected-all flag is cleared whenever a connected row is picked by
					// hand.
					bluetoothClass.setConnectedAll(false);
				}
				BluetoothDevice bluetoothDevice = preserveAdapter.getList_BluetoothDevice().get(position);
				// The host receives the database row for the tapped device, which may be null if
				// no row exists for its address.
				closeBluetoothFragment.onCloseBluetooth(bluetoothSQLiteClass.SelectBluetooth(bluetoothDevice.getAddress()));
				MainActivity.getInstance().getSlidingMenu().showContent();
				MainActivity.getInstance().tv_state.setText(R.string.connect);
				// A cancelled java.util.Timer cannot take new tasks, so each branch creates a new
				// Timer; the RSSI read runs 50 ms after the tap and then every 3000 ms.
				if(MainActivity.getInstance().timer != null){
					MainActivity.getInstance().timer.cancel();
					MainActivity.getInstance().timer = new Timer();
					MainActivity.getInstance().timer.schedule(new TimerTask() {
						
						@Override
						public void run() {
							bluetoothClass.getRssi();//没隔3秒去读一次信号强度
						}
					}, 50,3000);
				}else{
					MainActivity.getInstance().timer = new Timer();
					MainActivity.getInstance().timer.schedule(new TimerTask() {
						
						@Override
						public void run() {
							bluetoothClass.getRssi();//没隔3秒去读一次信号强度
						}
					}, 50,3000);
				}
				// The battery read runs 30 ms after the tap and then at a fixed rate of 3,600,000
				// ms, which is once an hour.
				if(MainActivity.getInstance().timer_ele != null){
					MainActivity.getInstance().timer_ele.cancel();
					MainActivity.getInstance().timer_ele = new Timer();
					MainActivity.getInstance().timer_ele.scheduleAtFixedRate(new TimerTask() {
						
						@Override
						public void run() {
							bluetoothClass.readEle();//每个60分种去读一次电量
						}
					}, 30,3600000);
				}else{
					MainActivity.getInstance().timer_ele = new Timer();
					MainActivity.getInstance().timer_ele.scheduleAtFixedRate(new TimerTask() {
						
						@Override
						public void run() {
							bluetoothClass.readEle();//每个60分种去读一次电量
						}
					}, 30,3600000);
				}
				
				// The device becomes current only after the timers start, and the highlighted row
				// index is found by identity in the adapter's device list.
				bluetoothClass.setDevice(bluetoothDevice);
				int postion = preserveAdapter.getList_BluetoothDevice().indexOf(bluetoothDevice);
				preserveAdapter.setCurrentDevice(postion);
			}
			else if(preserveAdapter.getList_state().get(position) == 1&&!isLong){
				// 没有连接时 
				// 连接蓝牙更换显示
				BluetoothDevice bluetoothDevice = preserveAdapter.getList_BluetoothDevice().get(position);
				// 如果本身这个已经报警了
				if(preserveAdapter.getList_am().get(position) == 1){
					// 则设置当前点击为闪烁
					MainActivity.getInstance().setFlickerAnimation(MainActivity.getInstance().bt_tubiao);
				}else{
					//不是也取消
					MainActivity.getInstance().bt_tubiao.clearAnimation();
				}
				
				// Connected state 0 and the "--" placeholders show the device as disconnected
				// until it reconnects.
				bluetoothClass.setDevice(bluetoothDevice);
				bluetoothClass.setBluetoothConnectedState(0);
				int postion = preserveAdapter.getList_BluetoothDevice().indexOf(bluetoothDevice);
				preserveAdapter.setCurrentDevice(postion);
				MainActivity.getInstance().getSlidingMenu().showContent();
				MainActivity.getInstance().tv_state.setText(R.string.disconnect);
				MainActivity.getInstance().iv_electricity.setVisibility(View.INVISIBLE);
				MainActivity.getInstance().tv_dis.setText("--");
				MainActivity.getInstance().tv_rssi.setText("--");
				isIncrease = false;
				// Leaving add mode and searching lets BluetoothDevices find this saved device and
				// reconnect it through the delayed connect path.
				bluetoothClass.searchBluetooth();
			}
			
			// This runs for every tap on a saved row, whatever its state. It refreshes the name,
			// bind and lost labels from the database row, and falls back to the Bluetooth name,
			// unbound and not missing when no row exists.
			String address =preserveAdapter.getList_BluetoothDevice().get(position).getAddress();
			bluetooth = bluetoothSQLiteClass.SelectBluetooth(address);
			if(bluetooth != null){
				MainActivity.getInstance().tv_name.setText(bluetooth.getName());
			}else{
				MainActivity.getInstance().tv_name.setText(preserveAdapter.getList_BluetoothDevice().get(position).getName());
			}
			// 绑定状态
			if(bluetooth != null && bluetooth.getIsBind().equals("yes")){
				MainActivity.getInstance().tv_bangding.setText(getResources().getString(R.string.relieve_bound));
			}else{
				MainActivity.getInstance().tv_bangding.setText(getResources().getString(R.string.unbound));
			}
			// 是否报失
			if(bluetooth != null && bluetooth.getIsLost().equals("yes")){
				MainActivity.getInstance().tv_baoshi.setText(getResources().getString(R.string.relieve_missing));
			}else{
				MainActivity.getInstance().tv_baoshi.setText(getResources().getString(R.string.not_missing));
			}
			// Cleared on every tap on a saved row, so only the tap right after a long press is
			// blocked.
			isLong = false;
			break;
			
		case R.id.lv_bluetooth_increase: // 单击添加蓝牙，连接蓝牙
			// 当单机设备连接时如果所有设备还在连接中的话关闭报警位的发送
			if (bluetoothClass.isConnectedAll()) {
				bluetoothClass.setConnectedAll(false);
			}
			// Tapping a found device cancels the pending lost-device report and stops the search
			// before connecting.
			isSend = false;
			bluetoothClass.stopSearchBluetooth();
			BluetoothDevice bluetoothDevice = list_increase.get(position);
			// Connects only while at most 4 devices are connected, so no more than 5 are connected
			// at once, matching the limit of 5 in BluetoothDevices.
			if(MainActivity.getInstance().listConnectedDevice.size() <= 4){
				isPrees = true;
				bluetoothClass.connectBluetooth(bluetoothDevice);
			}
			increaseAdapter.initDat();
			break;
			
		default:
			break;
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {
		case R.id.lv_bluetooth_preserve:
			isLong = true;
			// The position is copied to a final local so the dialog callback can use it after this
			// method returns.
			final int position1 = position;
			final Bluetooth bluetooth = bluetoothSQLiteClass.SelectBluetooth(preserveAdapter.getList_BluetoothDevice().get(position).getAddress());
			Log.e("lv_bluetooth_preserve", bluetooth.getIsBind());
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
	        builder.setTitle(R.string.dele);
            builder.setMessage(getResources().getString(R.string.do_you_want_to_delete_the_device));
            builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
					// The row is read when the long press happens, so the bind state checked is
					// the one from that moment, not from when the dialog is confirmed.
					if(bluetooth.getIsBind().equals("no")){
						bluetoothSQLiteClass.DeleteBluetooth(preserveAdapter.getList_BluetoothDevice().get(position1).getAddress());
						// The avatar path is built the same way as fileFolder plus
						// "<address>.jpg", so the saved photo goes with the row.
						String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/toux2/" + preserveAdapter.getList_BluetoothDevice().get(position1).getAddress()+".jpg";
						Log.e("ondelete", path);
						File file = new File(path);
						deleteFile(file);
						//如果删除的当前设备则清除，并且断开连接
						if(preserveAdapter.getList_state().get(position1) == 3){
							// A connected row is disconnected; if it is also the current device
							// the main screen is reset and both timers stop.
							bluetoothClass.disconnectBluetooth(preserveAdapter.getList_BluetoothDevice().get(position1));
							if(bluetoothClass.getDevice() != null && bluetoothClass.getDevice().equals(preserveAdapter.getList_BluetoothDevice().get(position1))){
								bluetoothClass.setDevice(null);
								MainActivity.getInstance().tv_state.setText(R.string.disconnect);
								MainActivity.getInstance().tv_rssi.setText("--");
								MainActivity.getInstance().tv_dis.setText("--");
								MainActivity.getInstance().iv_electricity.setVisibility(View.INVISIBLE);
								MainActivity.getInstance().tv_name.setText("---");
								MainActivity.getInstance().timer.cancel();
								MainActivity.getInstance().timer_ele.cancel();
							}
						}
						// Removes the entry from all three parallel lists at once, keeping them
						// the same length.
						preserveAdapter.remove(position1);
					}else{
						Toast.makeText(MainActivity.getInstance(), R.string.the_device_has_been_bound,
								Toast.LENGTH_SHORT).show();
					}
                }
            }); 

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
              
                @Override 
                public void onClick(DialogInterface dialog, int which) {
                   dialog.dismiss();
                } 
            }); 

            builder.show();
			break;
		default:
			break;
		}
		// Returning false leaves the long press not consumed.
		return false;
	};
	
	/**
	 * Deletes only an existing regular file; a missing path or a directory is left alone.
	 */
	public void deleteFile(File file) {
		if (file.exists() && file.isFile()) {
			file.delete();
		} 
	}
	
	/**
	 * 列表adapter
	 */
	public class BluetoothDevicePreserveAdapter extends BaseAdapter {
		
		/**
		 * These three lists are the fragment's own list objects, so changes here are seen in the
		 * fragment and the other way round.
		 */
		List<BluetoothDevice> list_BluetoothDevice;
		List<Integer> current_device;
		List<Integer> list_state;
		List<Integer> list_am;
		Context context;
		BluetoothClass bluetoothClass;
		private float x;
		private float ux;  
		public BluetoothSQLiteClass sqLiteClass;
		/**
		 * Row index drawn as the current device in the highlight colour; -1 means no row is
		 * highlighted.
		 */
		int index = -1;
		Display display;
		
		/**
		 * The state list comes from the fragment's list_isChecked; the adapter opens its own
		 * database helper for the per-row lookups in getView.
		 */
		public BluetoothDevicePreserveAdapter(Context context, List<BluetoothDevice> list_BluetoothDevice,
				List<Integer> list_state, List<Integer> list_amn) {
			this.context = context;
			this.list_state = list_state;
			list_am = list_amn;
			this.list_BluetoothDevice = list_BluetoothDevice;
			bluetoothClass = BluetoothClass.getBluetoothClass();
			sqLiteClass = new BluetoothSQLiteClass(context);
			WindowManager m = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			display = m.getDefaultDisplay();
		}
		
		/**
		 * Appends to all three lists together so they stay the same length.
		 */
		public void add(BluetoothDevice BluetoothDevice, int isChecked,int isam) {
			list_BluetoothDevice.add(BluetoothDevice);
			list_state.add(isChecked);
			list_am.add(isam);
			notifyDataSetChanged();
		}
		
		/**
		 * Uses remove(int), so the element at that index is dropped from each list, not the first
		 * equal value.
		 */
		public void remove(int postion) {
			list_BluetoothDevice.remove(postion);
			list_state.remove(postion);
			list_am.remove(postion);
			notifyDataSetChanged();
		}

		public List<BluetoothDevice> getList_BluetoothDevice() {
			return list_BluetoothDevice;
		}
		
		public List<Integer> getList_state() {
			return list_state;
		}
		
		public List<Integer> getList_am() {
			return list_am;
		}
		
		/**
		 * 设置当前已连接的蓝牙
		 * 
		 * @param postion
		 */
		public void setCurrentDevice(int postion){
			// Only records the index; the highlight appears when the list redraws after
			// notifyDataSetChanged.
			index = postion;
			notifyDataSetChanged();
		}
		
		/**
		 * Sets one row's state and reports whether no row is left in state 0; for example states
		 * [1,3] give true and [0,3] give false.
		 */
		public boolean setState(int state, int id,int am) {
			// The alarm value goes to the fragment's amn field, not into list_am; setAm changes
			// list_am.
			amn  = am;
			list_state.set(id, state);
			notifyDataSetChanged();
			return list_state.indexOf(0) == -1 ? true :false;
		}
		
		public void setAm(int am , int postion) {
			list_am.set(postion, am);
			notifyDataSetChanged();
		}
		
		public void initData() {
			
			for (int i = 0; i < list_state.size(); i++) {
				if(list_state.get(i) == 1){
					list_state.set(i,1);
				}
			}
			notifyDataSetChanged();
		}
		
		
		@Override
		public int getCount() {
			return list_BluetoothDevice.size();
		}
		
		@Override
		public Object getItem(int position) {
			return list_BluetoothDevice.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint({ "ViewHolder", "InflateParams" })
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Log.e("getView", "getView");
			LayoutInflater bluetoothFlater = LayoutInflater.from(context);
			view = bluetoothFlater.inflate(R.layout.bluetooth_preserve_listview, null);
			
			ImageView iv = (ImageView) view.findViewById(R.id.iv);//头像
			TextView tv_number = (TextView) view.findViewById(R.id.tv_number);//编号
			TextView tv_name = (TextView) view.findViewById(R.id.tv_name);//name
			Button bt_bluetooth_disconnect = (Button) view.findViewById(R.id.bt_bluetooth_disconnect);//进度条
			
			WindowManager m = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			display = m.getDefaultDisplay();
			
			/** 当前项 */
			BluetoothDevice bluetoothDevice = list_BluetoothDevice.get(position);
			/** 当前项名称 */
			final Bluetooth bluetooth = sqLiteClass.SelectBluetooth(bluetoothDevice.getAddress());
			// Shows the device's MAC in number form; for example "AA:BB:CC:DD:EE:FF" shows as
			// "4142AABBCCDDEEFF".
			tv_number.setText(macToNumber(bluetoothDevice.getAddress()));
			
			Log.e("index",index+"---");
			// The current row gets the highlight colour and blinks while MainActivity.isrun is
			// true.
			if (index != -1) {
				if(index == position){
					Log.e("index", MainActivity.getInstance().isrun+"");
					if(MainActivity.getInstance().isrun){
						iv.clearAnimation();
						setFlickerAnimation(iv);
					}else{
						iv.clearAnimation();
					}
					
					tv_name.setTextColor(Color.parseColor("#ccffcc"));
					tv_number.setTextColor(Color.parseColor("#ccffcc"));
				}
			}
			
			/** 是否报警,1报警，0不报警 */
			int isChecked = getList_am().get(position);
			// The alarm flag runs after the highlight code, so for the current row it decides the
			// final blink state.
			if (isChecked == 1) {
				Log.e("getList_am", "getList_am");
				iv.clearAnimation();
				setFlickerAnimation(iv);
			}
			if (isChecked == 0) {
				iv.clearAnimation();
			}
			
			// States 0, 1 and 2 hide the disconnect button, and only state 3 shows it.
			if(list_state.get(position) == 0){
				bt_bluetooth_disconnect.setVisibility(View.GONE);
			}else if(list_state.get(position) == 1){
				bt_bluetooth_disconnect.setVisibility(View.GONE);
			}else if(list_state.get(position) == 2){
				bt_bluetooth_disconnect.setVisibility(View.GONE);
			}else if(list_state.get(position) == 3){
				// With more than one device connected, connected rows other than the current one
				// are shown in white.
				if(MainActivity.getInstance().listConnectedDevice.size() == 1){
				}else{
					if(index != position){
						tv_name.setTextColor(Color.WHITE);
						tv_number.setTextColor(Color.WHITE);
					}
				}
				// The device BluetoothClass holds as current is also highlighted, even when index
				// points to another row.
				BluetoothDevice bluetoothDevice1 = bluetoothClass.getDevice();
				if(bluetoothDevice1 != null){
					int current = list_BluetoothDevice.indexOf(bluetoothDevice1);
					if(current == position){
						tv_number.setTextColor(Color.parseColor("#ccffcc"));
						tv_name.setTextColor(Color.parseColor("#ccffcc"));
					}
				}
				bt_bluetooth_disconnect.setVisibility(View.VISIBLE);
			}
			// Without a database row the Bluetooth name and a default image are shown.
			if(bluetooth == null){
				tv_name.setText(bluetoothDevice.getName());
				iv.setImageResource(R.drawable.preserve_device);
			}else{
				tv_name.setText(bluetooth.getName());
				// The avatar is read from the file named by the row's address, not from the path
				// stored in the row.
				jpgFile = new File(fileFolder,bluetooth.getAddress()+".jpg");
				Log.e("BluetoothFragment", bluetooth.getName()+"--"+bluetooth.getToux()+"--"+jpgFile.getPath());
				if(jpgFile.exists()){
					Bitmap bitmap = byte2Bitmap(jpgFile.getPath());
					iv.setImageBitmap(bitmap);
				}else{
					iv.setImageResource(R.drawable.preserve_device);
				}
			}
			// Tapping the avatar starts a photo capture for this row; the result comes back to the
			// fragment's onActivityResult.
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					list_am.get(position);
					 // mPostion tells onActivityResult which row the photo belongs to.
					 mPostion = position;
					// 当点击头像时先移除声音命令的runnable
					MainActivity.getInstance().handler.removeCallbacks(MainActivity.getInstance().startThread);
					MainActivity.getInstance().handler.removeCallbacks(MainActivity.getInstance().closeThread);
					MainActivity.getInstance().application.isToux = true;
					SharedPreferences.Editor ed = sp.edit();
					// The address is stored in "setname" for saveToSDCard, which reads it to
					// choose the database row.
					ed.putString("setname", list_BluetoothDevice.get(position).getAddress());
					ed.commit();
					Log.e("onClick", position+"");
					takePic = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/toux2/" + list_BluetoothDevice.get(position).getAddress()+".jpg";
					File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/toux2/");
					if(!file.exists()){
						file.mkdirs();
					}
					Intent intent1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The request code matches the onActivityResult case, which reads the photo
					// from the result's extras.
					startActivityForResult(intent1, PHOTO_PICKED_WITH_DATA);
				}
			});
			bt_bluetooth_disconnect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
				}
			});
			// 阻止子控件获取焦点
			((ViewGroup) view).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			return view;
		}
	}
	
	
	/**
	 * 获取顶部状态栏默认高度
	 * 
	 * @param activity
	 * @return
	 */
	public static int getStatusHeight(Activity activity) {
		// Uses the top of the window's visible frame as the status bar height; when that is 0 it
		// reads the platform's internal status_bar_height dimension by reflection.
		int statusHeight = 0;
		Rect frame = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		statusHeight = frame.top;
		// Any reflection failure is only printed, and the method then returns 0.
		if (0 == statusHeight) {
			Class<?> dimenClass;
			try {
				dimenClass = Class.forName("com.android.internal.R$dimen");
				Object dimen = null;
				try {
					dimen = dimenClass.newInstance();
				} catch (java.lang.InstantiationException e) {
					e.printStackTrace();
				}
				int statusBarHeightId = Integer.parseInt(dimenClass.getField("status_bar_height").get(dimen).toString());
				statusHeight = activity.getResources().getDimensionPixelSize(statusBarHeightId);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (Fragment.InstantiationException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
		}
		return statusHeight;
	}
	
	
	/** 拍照 */
	private static final int PHOTO_PICKED_WITH_DATA = 3021;
	/** 从相册获取 */
	private static final int CAMERA_WITH_DATA = 3023;
	/**
	 * Uses the same request code as the camera capture, so a cropped result goes through the same
	 * onActivityResult case.
	 */
	protected void doCropPhoto(Bitmap data) {
		Intent intent = getCropImageIntent(data);
		startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
	}
	
	/**
	 * Asks for a square crop of 128 by 128 pixels returned as a Bitmap in the result's extras
	 * instead of a file.
	 */
	public static Intent getCropImageIntent(Bitmap data) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setType("image/*");
        intent.putExtra("data", data);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 128);
        intent.putExtra("outputY", 128);
        intent.putExtra("return-data", true);
        return intent;
    }
	/** 获取设备头像对应的Bytes */
	public byte[] Bitmap2Bytes(Bitmap bm) {
		// Encodes as lossless PNG whatever the file name is; the quality value 100 does not change
		// PNG output.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}
	
	/** 存入sd卡 */
	public void saveToSDCard(byte[] data) throws IOException {
		// The folder is created when missing, and the row for the "setname" address must exist or
		// the lookup result is null.
		if (!fileFolder.exists())
			fileFolder.mkdir();
		String name = sp.getString("setname", "");
		Bluetooth bluetooth = bluetoothSQLiteClass.SelectBluetooth(name);
		Log.e("saveToSDCard", bluetooth.getToux());
		File jpgFile = new File(fileFolder, bluetooth.getAddress()+ ".jpg");
		Log.e("saveToSDCard", jpgFile.getPath()+"");
		// The row's toux field stores the file path before the file is written.
		bluetooth.setToux(jpgFile.getPath());
		bluetoothSQLiteClass.UpdateBluetooth(bluetooth);
		// Any old file is deleted before writing, so the new file holds only these bytes.
		if(jpgFile.exists())
		{
			jpgFile.delete();
		}
		FileOutputStream outputStream = new FileOutputStream(jpgFile); // 文件输出流
		try {
			outputStream.write(data); // 写入sd卡中
		} finally {
			outputStream.close();
		}
	}
	/**
	 * Does the same as saveToSDCard, but the address comes from the caller instead of the
	 * "setname" preference; a saved row for that address must exist.
	 */
	public void saveToSDCard1(byte[] data,String address) throws IOException {
		if (!fileFolder.exists())
			fileFolder.mkdir();
		File jpgFile = new File(fileFolder, address+ ".jpg");
		Log.e("saveToSDCard", jpgFile.getPath()+"");
		Bluetooth bluetooth = bluetoothSQLiteClass.SelectBluetooth(address);
		bluetooth.setToux(jpgFile.getPath());
		bluetoothSQLiteClass.UpdateBluetooth(bluetooth);
		if(jpgFile.exists())
		{
			jpgFile.delete();
		}
		FileOutputStream outputStream = new FileOutputStream(jpgFile); // 文件输出流
		try {
			outputStream.write(data); // 写入sd卡中
		} finally {
			outputStream.close();
		}
	}
	
	public void downDeviePhoto(String photo){
		OkHttpUtils.get().url(photo)
        .build()
        .execute(new BitmapCallback()
        {
            @Override
            public void onError(Call arg0, Exception arg1, int arg2)
            {
            }

            @Override
            public void onResponse(Bitmap arg0, int arg1)
            {

            }
        });
	}
	SharedPreferences sp;
	
	
	/**
	 * Fetches the user's devices and passes a non-null reply to the handler as what 10; a failure
	 * only shows a toast.
	 */
	public void fdqfindAll(String uid){
		Log.e("fdqfindAll", "fdqfindAll");
		OkHttpUtils
		.get()//
		.url(NetUrl.FIND_ALL_BY_USER)//
		.addParams("uid", uid)
		.build()//
		.execute(new StringCallback() {
			
			public void onResponse(String response, int id) {
				// The raw body goes to the handler, which reads it and updates the lists and
				// database.
				if(response!= null){
					Message mMessage = Message.obtain();
					mMessage.what = 10;
					mMessage.obj = response;
					handler.sendMessage(mMessage);
				}
				
			}
			
			public void onError(Call call, Exception e, int id) {
				Toast.makeText(MainActivity.getInstance(), R.string.request_server_failed, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Reports a device as lost; the reply goes to the handler as what 8, while a failure closes
	 * the progress dialog here.
	 */
	public void baoshiDevice(String uid,String mac){
		Log.e("baoshiDevice", mac);
		OkHttpUtils.get()//
		.url(NetUrl.BAO_SHI)//
		.addParams("uid", uid)//
		.addParams("mac", mac)//
		.build()//
		.execute(new StringCallback() {
			@Override
			public void onError(Call call, Exception e, int id) {
				MainActivity.getInstance().mDialog.cancel();
				Log.e(TAG, "首页请求失败==" + id + "--" + e.getMessage());
				Toast.makeText(MainActivity.getInstance(), R.string.request_server_failed, Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onResponse(String response, int id) {
				if(response!= null){
					Message m = Message.obtain();
					m.what = 8;
					m.obj = response;
					handler.sendMessage(m);
				}
			}
		});
		
	}

	/**
	 * Cancels the lost report; the reply goes to the handler as what 9.
	 */
	public void unbaoshiDevice(String uid,String mac){
		OkHttpUtils.get()//
		.url(NetUrl.UN_BAO_SHI)//
		.addParams("uid", uid)//
		.addParams("mac", mac)//
		.build()//
		.execute(new StringCallback() {
			@Override
			public void onError(Call call, Exception e, int id) {
				MainActivity.getInstance().mDialog.cancel();
				Log.e(TAG, "首页请求失败==" + id + "--" + e.getMessage());
				Toast.makeText(MainActivity.getInstance(), R.string.request_server_failed, Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onResponse(String response, int id) {
				if(response!= null){
					if(response!= null){
						Message m = Message.obtain();
						m.what = 9;
						m.obj = response;
						handler.sendMessage(m);
					}
				}
			}
		});
		
	}
	
	/**
	 * Binds a device with a multipart form of uid, MAC, name and photo file; replies go to the
	 * handler as what 1 and failures as what 0.
	 */
	public void bindDevice(String uid,String fmac,String fname,File file){
		
		Log.e("bindDevice", uid+"--"+fmac+"--"+file.getPath());
		final MediaType MEDIA_TYPE_FORM_DATA = MediaType.parse("multipart/form-data");
		// The file is read when the request body is written, so it must still exist when the call
		// runs.
		RequestBody fileBody = RequestBody.create(MEDIA_TYPE_FORM_DATA, file);
		RequestBody requestBody = new MultipartBody.Builder()
		        .setType(MultipartBody.FORM)
		        .addFormDataPart("uid", uid)
		        .addFormDataPart("fdq.fmac", fmac)
		        .addFormDataPart("fdq.fname", fname)
		        .addFormDataPart("photo",   file.getName(),fileBody)
		        .build();
		
		Request request = new Request.Builder()
            .url(NetUrl.BIND_DEVICE)
            .post(requestBody)
            .build();
		// okhttp3 runs these callbacks on its own threads, so they only pass the result to the
		// handler instead of touching views.
		client.newCall(request).enqueue(new okhttp3.Callback() {
			
			@Override
			public void onResponse(Call arg0, Response response) throws IOException {
				try {
					String result = response.body().string();
					if (result != null) {
						Message msg = Message.obtain();
						msg.what = 1;
						msg.obj = result;
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(Call arg0, IOException arg1) {
				// A failure message has no obj, which is why the handler's case 0 reads no body.
				Message message = new Message();
				message.what = 0;
				handler.sendMessage(message);
			}
		});
	}
	/**
	 * 上传定位信息
	 * @param mac
	 * @param address
	 * @param jingdu
	 * @param weidu
	 * @param time
	 * @param uid
	 */
	public void sendLostInfo(String mac,String address,String jingdu,String weidu,String time,String uid){
		// Posts one device's location as form fields; the reply goes to the handler as what 6.
		OkHttpUtils.post()//
		.url(NetUrl.SEND_LOCTION)//
		.addParams("mac", mac)//
		.addParams("address", address)
		.addParams("jingdu", jingdu)
		.addParams("weidu", weidu)
		.addParams("time", time)
		.addParams("uid", uid)
		.build()//
		.execute(new StringCallback() {
			@Override
			public void onError(Call call, Exception e, int id) {
				Log.e(TAG, "首页请求失败==" + id + "--" + e.getMessage());
				Toast.makeText(MainActivity.getInstance(), R.string.request_server_failed, Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onResponse(String response, int id) {
				if(response!= null){
					if(response!= null){
						try {
							Message message = Message.obtain();
							message.what = 6;
							message.obj = response;
							handler.sendMessage(message);
						} catch (Exception e) {
							
							e.printStackTrace();
						}
					}
				}
			}
		});
	}
	/**
	 * Unbinds a device; the reply goes to the handler as what 2.
	 */
	public void unBindDevice(String uid,String mac){
		OkHttpUtils.get()//
		.url(NetUrl.UNBIND_DEVICE)//
		.addParams("uid", uid)//
		.addParams("mac", mac)//
		.build()//
		.execute(new StringCallback() {
			@Override
			public void onError(Call call, Exception e, int id) {
				Log.e(TAG, "首页请求失败==" + id + "--" + e.getMessage());
				MainActivity.getInstance().mDialog.cancel();
				Toast.makeText(MainActivity.getInstance(), R.string.request_server_failed, Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onResponse(String response, int id) {
				if(response!= null){
					if(response!= null){
						try {
							Message message = Message.obtain();
							message.what = 2;
							message.obj = response;
							handler.sendMessage(message);
						} catch (Exception e) {
							
							e.printStackTrace();
						}
					}
				}
			}
		});
	}
	/**
	 * Uploads a device avatar with uid and MAC; the reply goes to the handler as what 3 and a
	 * failure as what 5, and both close the progress dialog.
	 */
	public void upDatePhoto(String uid,String fmac,File file){
		final MediaType MEDIA_TYPE_FORM_DATA = MediaType.parse("multipart/form-data");
		RequestBody fileBody = RequestBody.create(MEDIA_TYPE_FORM_DATA, file);
		RequestBody requestBody = new MultipartBody.Builder()
		        .setType(MultipartBody.FORM)
		        .addFormDataPart("uid", uid)
		        .addFormDataPart("fdq.fmac", fmac)
		        .addFormDataPart("photo",   file.getName(),fileBody)
		        .build();
		Request request = new Request.Builder()
            .url(NetUrl.UPDATE_DEVICE_PHOTO)
            .post(requestBody)
            .build();
		client.newCall(request).enqueue(new okhttp3.Callback() {
			@Override
			public void onResponse(Call arg0, Response response) throws IOException {
				try {
					String result = response.body().string();
					if (result != null) {
						Message msg = new Message();
						msg.what = 3;
						msg.obj = result;
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(Call arg0, IOException arg1) {
				Message message = new Message();
				message.what = 5;
				handler.sendMessage(message);
			}
		});
		
	}
	
	/**
	 * Renames a device on the server; the reply goes to the handler as what 7.
	 */
	public void updateDeviceName(String uid,String name,String mac){
		OkHttpUtils.post()//
		.url(NetUrl.UPDATE_DEVICE_NAME)//
		.addParams("uid", uid)//
		.addParams("fdq.fname", name)
		.addParams("fdq.fmac", mac)
		.build()//
		.execute(new StringCallback() {
			@Override
			public void onError(Call call, Exception e, int id) {
				Log.e(TAG, "首页请求失败==" + id + "--" + e.getMessage());
				MainActivity.getInstance().mDialog.cancel();
				Toast.makeText(MainActivity.getInstance(), R.string.request_server_failed, Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onResponse(String response, int id) {
				if(response!= null){
					if(response!= null){
						try {
							Message message = Message.obtain();
							message.what = 7;
							message.obj = response;
							handler.sendMessage(message);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		
	}
	
	
	
	/** 把drawable 转化成byte */
	public byte[] drawableToSd(int id) {
		// Decodes a drawable resource and re-encodes it as PNG bytes.
		Resources res=getResources();
        Bitmap bmp= BitmapFactory.decodeResource(res, id);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();    
        bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
	}
	
	
	/**
	 * Adapter row whose avatar was tapped last; set by the avatar click and read when the photo
	 * comes back.
	 */
	private int mPostion;
	/**
	 * Only a successful capture is handled: the thumbnail is shown in the tapped row, saved as the
	 * device's avatar file and then uploaded.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 无图片的情况直接不处理
		if (resultCode != Activity.RESULT_OK) 
		{
			// A cancelled or failed capture returns at once, and super is not called.
			return;
		} else
		{
			switch (requestCode)
			{
				case PHOTO_PICKED_WITH_DATA: 
					Log.e("onActivityResult", ""+data);
					Bundle bundle = data.getExtras();
					// A capture without an output file returns a small Bitmap in the "data" extra;
					// without one nothing is saved.
					Bitmap photo = (Bitmap) bundle.get("data");
					if (photo != null)
					{
						// 先获取当前点击的设备
						View v = lv_bluetooth_preserve.getChildAt(mPostion - lv_bluetooth_preserve.getFirstVisiblePosition());
						final int index = preserveAdapter.getList_BluetoothDevice().indexOf(bluetoothClass.getDevice());
						final BluetoothDevice device = preserveAdapter.getList_BluetoothDevice().get(mPostion);
						// getChildAt counts only visible rows, so the row index is shifted by the
						// first visible position; for example row 7 with row 5 at the top is child
						// 2.
						ImageView iv = (ImageView) v.findViewById(R.id.iv);
						iv.setImageBitmap(photo);
						byte[] avatar = Bitmap2Bytes(photo);
						try {
							// The file is saved before the upload so that upDatePhoto can send it
							// from fileFolder.
							saveToSDCard1(avatar,device.getAddress());
							Thread.sleep(500);
							// The upload is posted to the handler, and it needs the network to be
							// available.
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									if(sp.getString("isTourist", "false").equals("true")){
										if (NetWorkUtil.CheckNetworkState(getActivity())) {
											// A new progress dialog is assigned to
											// MainActivity.mDialog, which the handler closes on
											// what 3 or 5.
											MainActivity.getInstance().mDialog = new ProgressDialog(getActivity());
											MainActivity.getInstance().mDialog.setCanceledOnTouchOutside(false);
											MainActivity.getInstance().mDialog.setMessage(getResources().getString(R.string.requesting_server_now));
											MainActivity.getInstance().mDialog.show();
											upDatePhoto(sp.getString("uid", "-1"),macToNumber(device.getAddress()), 
													new File(fileFolder,device.getAddress()+".jpg"));
										} else {
											Toast.makeText(MainActivity.getInstance(), R.string.the_current_network_is_unavailable,
													Toast.LENGTH_SHORT).show();
										}
									}
									else{
										Toast.makeText(MainActivity.getInstance(), "游客不能使用上传设备头像功能!",
												Toast.LENGTH_SHORT).show();
									}
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				}
				// Runs only for RESULT_OK results, after the switch.
				super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Blinks the view by fading alpha from 1 to 0 over 500 ms and back, forever, which is one full
	 * blink each second.
	 */
	public void setFlickerAnimation(ImageView iv) {
		Log.e("setFlickerAnimation", "setFlickerAnimation");
		// A new animation is assigned to the animation field on each call, so the field holds the
		// most recent one.
		animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setDuration(500);
		animation.setInterpolator(new LinearInterpolator());
		animation.setRepeatCount(Animation.INFINITE);
		animation.setRepeatMode(Animation.REVERSE);
		iv.startAnimation(animation);
	}
	
	/**
	 * Drops the colons and adds the prefix "4142"; for example "AA:BB:CC:DD:EE:FF" becomes
	 * "4142AABBCCDDEEFF".
	 */
	public String macToNumber(String mac){
		String[] result = mac.split(":");  
		StringBuilder sb = new StringBuilder();
		sb.append("4142");
		for (int i = 0; i < result.length; i++) {
			sb.append(result[i]);
		}
		return sb.toString();
	}
	
	public String numberToMac(String number){
		
		// Skips the four-character prefix and splits the next 12 characters into pairs. The input
		// must have at least 16 characters, or substring throws.
		String part1 = number.substring(4,6);
		String part2 = number.substring(6,8);
		String part3 = number.substring(8,10);
		String part4 = number.substring(10,12);
		String part5 = number.substring(12,14);
		String part6 = number.substring(14,16);
		return part1+":"+part2+":"+part3+":"+part4+":"+part5+":"+part6;
	}
	
	public String macToNumber1(String mac){
		String[] result = mac.split(":");  
		StringBuilder sb = new StringBuilder();
		sb.append("4142");
		result[0].substring(0, 1);
		result[0].substring(1, 1);
		return sb.toString();
	}
	
	public Bitmap byte2Bitmap(String path){
		// A null or empty path returns null without reading a file.
		if(path == null || path.length() < 1){
			return null ;
		}else{
			File f = new File(path);
			// Larger files are decoded at a smaller scale; for example a 100 KB file (102400
			// bytes) falls in the 50 to 300 KB band and gets inSampleSize 4, a quarter of the
			// width and height.
			BitmapFactory.Options opt = new BitmapFactory.Options();  
			  
	        // 数字越大读出的图片占用的heap越小 不然总是溢出  
	        if (f.length() < 20480) { // 0-20k  
	            opt.inSampleSize = 1;  
	        } else if (f.length() < 51200) { // 20-50k  
	            opt.inSampleSize = 2;  
	        } else if (f.length() < 307200) { // 50-300k  
	            opt.inSampleSize = 4;  
	        } else if (f.length() < 819200) { // 300-800k  
	            opt.inSampleSize = 8;  
	        } else if (f.length() < 1048576) { // 800k-1m  
	            opt.inSampleSize = 10;  
	        } else { // 1M以上  
	            opt.inSampleSize = 12;  
	        }  
	        // Returns null when the file cannot be decoded.
	        return BitmapFactory.decodeFile(f.getPath(), opt);
		}
	}
	
	/**
	 * Shared by the Geocoder path and the AMap listener; the lost report is sent only when it is
	 * not empty.
	 */
	private String address = "";
	
	/**
	 * Receives the one-shot AMap location started in SearchState and sends the lost-device report
	 * from it.
	 */
	AMapLocationListener listener = new AMapLocationListener() {
			
		@Override
		public void onLocationChanged(AMapLocation amapLocation) {
			if (amapLocation != null) {
				if (amapLocation != null
						&& amapLocation.getErrorCode() == 0) {
					//定位成功回调信息，设置相关消息
					address = amapLocation.getAddress();
					// The fields are overwritten, so the send guard and later reports see these
					// coordinates.
					longitude = amapLocation.getLongitude();
					latitude = amapLocation.getLatitude();
					Date date = new Date();
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					try {
						// A fix of exactly 0,0 is treated as no location, and nothing is sent.
						if(longitude == 0 && latitude == 0){
							return ;
						}
						JSONArray jsonArray = new JSONArray();
						JSONObject jsonObject = new JSONObject();
						// As in the Geocoder path, the array goes in before the loop, and the
						// entries added later still appear in the JSON.
						jsonObject.put("data", jsonArray);
						for (int i = 0; i < list_increase.size(); i++) {
							JSONObject object = new JSONObject();
							object.put("mac", macToNumber(list_increase.get(i).getAddress()));
							object.put("name", list_increase.get(i).getName());
							object.put("jingdu", longitude +"");
							object.put("weidu", latitude +"");
							object.put("address", address);
							object.put("time",simpleDateFormat.format(date));
							jsonArray.put(object);
						}
						Log.e("content", jsonObject.toString());
						String content = jsonObject.toString();
						Log.e("aaa", longitude+"--"+latitude+"--"+address+"--"+isSend);
						// 后记请求服务器，上传数据
						if (longitude != 0 && latitude != 0&&!TextUtils.isEmpty(address)&&isSend) {
							// The report needs a nonzero position, a non-empty address and isSend
							// still set, and isSend is cleared after either outcome.
							OkHttpUtils.post().url(NetUrl.SEND_BAO_SHI_EMAIL)
								.addParams("JSONStr", content).build()
								.execute(new StringCallback() {

									@Override
									public void onError(Call arg0, Exception arg1, int arg2) {
										isSend = false;
										Log.e("onResponse", "请求失败");
										Toast.makeText(getActivity(),
												R.string.request_server_failed, Toast.LENGTH_SHORT).show();
									}

									@Override
									public void onResponse(String arg0, int arg1) {
										isSend = false;
										Log.e("onResponse", arg0);
										String code = getCode(arg0);
										if (code.equals("0")) {
											Toast.makeText(getActivity(),
													R.string.send_mail_stolen_equipment_successfully, Toast.LENGTH_SHORT).show();
										}else if(code.equals("1")){
											Toast.makeText(getActivity(),
													R.string.json_string_is_empty, Toast.LENGTH_SHORT).show();
										}else if(code.equals("2")){
											Toast.makeText(getActivity(),
													R.string.send_mail_reported_abnormal_equipment, Toast.LENGTH_SHORT).show();
										}
									}
								});
						}
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}else{
					// A nonzero error code is only logged, and no report is sent.
					String errText = "定位失败," + amapLocation.getErrorCode()+ ": " + amapLocation.getErrorInfo();
					Log.e("AmapErr",errText);
				}
				Log.e("listener", amapLocation.getAddress());
			}
		}
	};

	/**
	 * Last alarm value passed to the adapter's setState.
	 */
	public int amn = 0;
	
	
}

/*
 * Renames a bound device on the server and, once the server accepts, in the local SQLite table.
 * initData takes the current name and the MAC address from the launching Intent. A confirm click
 * checks the network, a non-empty name and a stored uid other than "-1", shows a progress dialog
 * and calls updateDeviceName. That request sends the uid, the typed name and the MAC rewritten by
 * macToNumber; its response reaches the handler as message 0, which closes the dialog, reads the
 * result code and, on code 0, updates the stored Bluetooth record and finishes. Other codes show a
 * toast and keep the screen open.
 */
package com.lorvovel.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lorvovel.entity.Bluetooth;
import com.lorvovel.method.BluetoothSQLiteClass;
import com.lorvovel.url.NetUrl;
import com.lorvovel.util.NetWorkUtil;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class Set_name extends Activity implements View.OnClickListener {

	private EditText et_name;// 设备名称
	private Button bt_confirm, bt_exit;// 确定,退出
	private String mac;// Mac地址
	private BluetoothSQLiteClass bluetoothSQLiteClass;// 数据库Sqlite
	private Bluetooth bluetooth;// 设备实体类
	private SharedPreferences sp;
	private ProgressDialog mDialog;// 现在请求服务器网络等待效果

	/**
	 * Created during construction on the main thread, so handleMessage runs there; only what == 0
	 * is acted on, and its obj is the raw response string.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				mDialog.cancel();
				// 请求服务器成功
				// 更新数据库
				String response = (String) msg.obj;
				Log.e("response", response);
				// getCode gives "" when the body cannot be parsed, which matches no branch below,
				// so only the log line shows the reply.
				String code = getCode(response);
				getMessage(response);
				if (code.equals("0")) {
					// 更新设备名称成功
					bluetooth = bluetoothSQLiteClass.SelectBluetooth(mac);
					bluetooth.setName(et_name.getText().toString());
					bluetoothSQLiteClass.UpdateBluetooth(bluetooth);
					
					NetWorkUtil.closeKeybord(et_name, Set_name.this);
					Toast.makeText(
							Set_name.this,
							R.string.modify_device_name_successfully,
							Toast.LENGTH_SHORT).show();
					finish();
				} else if (code.equals("1")) {
					Toast.makeText(Set_name.this,
							R.string.user_not_logined_in,
							Toast.LENGTH_SHORT).show();
				} else if (code.equals("2")) {
					Toast.makeText(
							Set_name.this,
							R.string.incomplete_device_information,
							Toast.LENGTH_SHORT).show();
				} else if (code.equals("3")) {
					Toast.makeText(
							Set_name.this,
							R.string.user_does_not_exist,
							Toast.LENGTH_SHORT).show();
				} else if (code.equals("4")) {
					Toast.makeText(
							Set_name.this,
							R.string.user_not_activated,
							Toast.LENGTH_SHORT).show();
				} else if (code.equals("5")) {
					Toast.makeText(
							Set_name.this,
							R.string.the_device_is_not_bound,
							Toast.LENGTH_SHORT).show();
				} else if (code.equals("6")) {
					Toast.makeText(
							Set_name.this,
							R.string.modify_device_name_exception,
							Toast.LENGTH_SHORT).show();
				} else if (code.equals("7")) {
					Toast.makeText(
							Set_name.this,
							R.string.the_device_does_not_belong_to_you_can_not_renamed,
							Toast.LENGTH_SHORT).show();
				}
				break;

			default:
				break;
			}
		};
	};

	/**
	 * 将MAC地址转换成数字
	 * @param mac
	 * @return
	 */
	public String macToNumber(String mac) {
		// Example: "12:34:56:78:9A:BC" splits into six parts and becomes "4142123456789ABC"; text
		// without colons is kept whole after the prefix, and mac must be non-null here.
		String result[] = mac.split(":");
		StringBuilder builder = new StringBuilder();
		builder.append("4142");
		for (int i = 0; i < result.length; i++) {
			builder.append(result[i]);
		}
		return builder.toString();

	}

	/**
	 * 获取返回的回包
	 * 
	 * @param response
	 * @return
	 */
	public String getCode(String response) {
		// Starts empty so that a parse failure or a missing result key returns "" instead of
		// throwing.
		String code = "";
		try {
			JSONObject obj = new JSONObject(response);
			code = obj.getString("result");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return code;
	}
	/**
	 * 获取返回的Message
	 * 
	 * @param response
	 * @return
	 */
	public String getMessage(String response) {
		// Same fallback as getCode: "" when the body is not JSON or has no message field.
		String message = "";
		try {
			JSONObject obj = new JSONObject(response);
			message = obj.getString("message");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return message;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 设置软件盘在布局中的代码，如果使用键盘强制将布局顶上去
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		setContentView(R.layout.set_name);
		initView();
		// initView must run first, because initData writes the passed name into et_name.
		initData();
		setonClick();
	}

	private void setonClick() {
		bt_confirm.setOnClickListener(this);
		bt_exit.setOnClickListener(this);
	}

	private void initData() {
		// The same "setting" preferences file the registration and password screens use; here it
		// supplies the logged-in uid.
		sp = getSharedPreferences("setting",Context.MODE_PRIVATE);
		Intent intent = getIntent();
		// A missing or empty name extra leaves the field with whatever the layout defines.
		String name = intent.getStringExtra("name");
		if (!TextUtils.isEmpty(name)) {
			et_name.setText(name);
		}

		// 获取MAC地址
		mac = intent.getStringExtra("mac");

		// 初始化蓝牙设备数据库
		bluetoothSQLiteClass = new BluetoothSQLiteClass(this);
		Log.e("initDate", name + "--" + mac);

	}

	private void initView() {
		et_name = (EditText) findViewById(R.id.et_name);
		bt_confirm = (Button) findViewById(R.id.bt_confirm);
		bt_exit = (Button) findViewById(R.id.bt_exit);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_confirm:
			if (NetWorkUtil.CheckNetworkState(this)) {
				// Trimmed only for this emptiness test; the untrimmed text is what gets sent and
				// stored.
				if (!TextUtils.isEmpty(et_name.getText().toString().trim())) {
					if (NetWorkUtil.CheckNetworkState(this)) {
						// 检测当前网络是否可用
						if(!sp.getString("uid", "-1").equals("-1")){
							//已经登录
							// 1.更新服务器端的名称
							mDialog = new ProgressDialog(this);
							mDialog.setCanceledOnTouchOutside(false);
							mDialog.setTitle(R.string.requesting_server_now);
							mDialog.show();
							
							// uid defaults to "-1" when the key is absent, which the check above
							// treats as not logged in; the key is read again for the request
							// itself.
							updateDeviceName(sp.getString("uid", "-1"),et_name.getText().toString(),macToNumber(mac));
						} else {
							Toast.makeText(this, R.string.user_not_logined_in,
									Toast.LENGTH_SHORT).show();
						}

					} else {
						Toast.makeText(
								this,
								R.string.the_current_network_is_unavailable,
								Toast.LENGTH_SHORT).show();
					}

				} else {
					Toast.makeText(this, R.string.the_name_is_empty, Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(this, R.string.the_current_network_is_unavailable,
						Toast.LENGTH_SHORT).show();
			}
			break;

		case R.id.bt_exit:
			NetWorkUtil.closeKeybord(et_name, this); 
			finish();
			break;
		}
	}

	/**
	 * 修改设备 名称
	 * 
	 * @param uid
	 * @param name
	 * @param mac
	 */
	public void updateDeviceName(String uid, String name, String mac) {

		// Sends uid, the new name as fdq.fname and the converted MAC as fdq.fmac as POST
		// parameters.
		OkHttpUtils.post().url(NetUrl.UPDATE_DEVICE_NAME).addParams("uid", uid)
				.addParams("fdq.fname", name).addParams("fdq.fmac", mac)
				.build().execute(new StringCallback() {

					@Override
					public void onError(Call call, Exception e, int id) {
						// Closes the dialog opened by onClick if there is one, then reports the
						// failure; the handler is not involved on this path.
						if (mDialog != null) {
							mDialog.cancel();
						}
						Toast.makeText(Set_name.this,
								R.string.request_server_failed,
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onResponse(String response, int id) {
						if (response != null) {
							if (response != null) {
								try {
									// Passes the body to the handler as message 0 instead of
									// parsing it here; a null body posts no message.
									Message message = Message.obtain();
									message.what = 0;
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

}

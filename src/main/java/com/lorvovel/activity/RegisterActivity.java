/*
 * Registers a new account from an email and password. The register click checks the network, that
 * both trimmed fields are filled and that the email has a loose shape, then shows a progress
 * dialog and POSTs both values. The callback cancels the dialog and turns the server's result code
 * into a toast. On code 0 it saves the email in the "setting" preferences, closes the keyboard and
 * opens LoginActivity before finishing this screen.
 */
package com.lorvovel.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lorvovel.url.NetUrl;
import com.lorvovel.util.NetWorkUtil;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册类
 */
public class RegisterActivity extends Activity implements View.OnClickListener {

	private Button bt_back, bt_register;// 返回键,注册键
	private EditText et_mail, et_password;// 邮箱,密码
	private ProgressDialog mDialog;// 现在请求服务器网络等待效果
	/**
	 * Handle on the "setting" preferences file, which the device-rename and password-change
	 * screens open by the same name; assigned in onResume, before any click can start a request.
	 */
	private SharedPreferences sp; 
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//隐藏标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.register);
		
		initView();
	}

	// 设置软键盘的弹出问题
	@Override
	protected void onResume() {
		// Fetched on every resume; the success branch of the request callback writes through it,
		// so it must be set before the first request.
		sp = getSharedPreferences("setting",Context.MODE_PRIVATE);
		// Keeps the soft keyboard hidden when the screen is shown, until the user taps a field.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		super.onResume();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		et_mail = (EditText) findViewById(R.id.et_mail);
		et_password = (EditText) findViewById(R.id.et_pwd);
		bt_register = (Button) findViewById(R.id.bt_register);
		bt_back = (Button) findViewById(R.id.bt_back);
		setOnclick();
	}

	/**
	 * 设置监听器
	 */
	private void setOnclick() {
		bt_back.setOnClickListener(this);
		bt_register.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			NetWorkUtil.closeKeybord(et_mail, this); 
			NetWorkUtil.closeKeybord(et_password, this); 
			finish();
			break;
		case R.id.bt_register:
			// Both values are trimmed, so surrounding spaces are not sent and a password of only
			// spaces counts as empty.
			String user_email = et_mail.getText().toString().trim();
			String user_password = et_password.getText().toString().trim();
			

			if (NetWorkUtil.CheckNetworkState(this)) {
				// 检测当前网络是否可用
				if (!TextUtils.isEmpty(user_email)
						&& !TextUtils.isEmpty(user_password)) {
					// 用户名与密码不能为空
					if (!(user_email.contains("@") && user_email.contains("."))) {
						Toast.makeText(this, R.string.mailbox_format_is_incorect, Toast.LENGTH_SHORT)
						.show();
					} else {
						// 格式正确，请求服务器 注册用户名
						mDialog = new ProgressDialog(this);
						mDialog.setCanceledOnTouchOutside(false);
						
						mDialog.setTitle(R.string.requesting_server_now);
						
						mDialog.show();

						// Both fields go as POST parameters named user.uemail and user.upassword;
						// execute returns at once and the dialog stays up until a callback runs.
						OkHttpUtils.post().url(NetUrl.USER_REGIST)
								.addParams("user.uemail", user_email)
								.addParams("user.upassword", user_password)
								.build().execute(new StringCallback() {

									@Override
									public void onError(Call call, Exception e,
											int id) {
										
										NetWorkUtil.closeKeybord(et_mail, RegisterActivity.this);
										NetWorkUtil.closeKeybord(et_password, RegisterActivity.this);
										
										mDialog.cancel();
										Toast.makeText(
												RegisterActivity.this,
												R.string.request_server_failed,
												Toast.LENGTH_SHORT).show();
									}

									@Override
									public void onResponse(String response,
											int id) {
										if (response != null) {
											mDialog.cancel();
											// 服务器返回正确的响应包
											try {
												JSONObject obj = new JSONObject(
														response);
												String code = obj
														.getString("result");
												// Only code 0 leaves this screen; codes 1 to 5 show
												// a message and keep the typed values for a retry,
												// and any other code is only logged.
												if (code.equals("0")) {
													// 注册成功
													Toast.makeText(
															RegisterActivity.this,
															R.string.register_successful,
															Toast.LENGTH_SHORT)
															.show();
													//记住这个邮箱即可
													sp.edit().putString("email", et_mail.getText().toString().trim()).commit();
													// The email was stored with commit, which writes
													// synchronously; UpDatePwdActivity reads this
													// "email" key on resume to prefill its field.
													NetWorkUtil.closeKeybord(et_mail, RegisterActivity.this);
													NetWorkUtil.closeKeybord(et_password, RegisterActivity.this);
													startActivity(new Intent(RegisterActivity.this, LoginActivity.class));
													// Finishing after startActivity removes the
													// registration screen, so backing out of login does
													// not return here.
													finish();
												} else if (code.equals("1")) {
													// 邮箱为空
													Toast.makeText(
															RegisterActivity.this,
															R.string.email_empty,
															Toast.LENGTH_SHORT)
															.show();

												} else if (code.equals("2")) {
													// 密码为空
													Toast.makeText(
															RegisterActivity.this,
															R.string.the_password_is_empty,
															Toast.LENGTH_SHORT)
															.show();

												} else if (code.equals("3")) {
													// 邮箱已经被注册
													Toast.makeText(
															RegisterActivity.this,
															R.string.the_mailbox_has_been_registered,
															Toast.LENGTH_SHORT)
															.show();

												} else if (code.equals("4")) {
													// 注册异常
													Toast.makeText(
															RegisterActivity.this,
															R.string.abnormal_occurrence,
															Toast.LENGTH_SHORT)
															.show();

												} else if (code.equals("5")) {
													// 注册用户异常
													Toast.makeText(
															RegisterActivity.this,
															R.string.user_information_is_incorrect,
															Toast.LENGTH_SHORT)
															.show();

												}
												Log.e("onResponse", code);
											} catch (JSONException e) {
												// A body that is not JSON or lacks result only
												// prints a stack trace; the dialog is already closed
												// and no toast is shown.
												e.printStackTrace();
											}
										}
									}
								});

					}

				} else {
					// Shown when either trimmed field is empty; the email format check is not
					// reached.
					Toast.makeText(this, R.string.username_or_password_is_empty,
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, R.string.the_current_network_is_unavailable,
						Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

}

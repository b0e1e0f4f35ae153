/*
 * Signs a user in by email and password against the server and, on success, saves the account in
 * the "setting" preferences and opens MainActivity. onCreate fills the fields from the saved email
 * and pwd and logs in straight away when both are present; the login button does the same with the
 * typed text. login runs an OkHttp GET whose callbacks set a code on one Message and post it to a
 * Handler. The Handler closes the progress dialog and shows the matching toast. Other links open
 * registration, password reset, or MainActivity without an account.
 */
package com.lorvovel.activity;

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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvovel.url.NetUrl;
import com.lorvovel.util.NetWorkUtil;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {
	private EditText et_mail, et_pwd;
	private Button bt_login;
	private Button bt_back;
	private SharedPreferences sp;
	private TextView tv_register, tv_reset_pwd, tv_tourist;
	private ProgressDialog mDialog;
	private String TAG = "LoginActivity";
	
	/**
	 * Created on the main thread, so it runs on the main looper and can touch the views and the
	 * dialog. Codes 0 and 5 mean signed in, -1 means the request failed, and 1 to 4 are the
	 * server's result codes; 3 also covers a response that could not be parsed. Every branch
	 * cancels mDialog, which login() creates before any request is sent.
	 */
	private Handler hander = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				mDialog.cancel();
				// 关闭软键盘
				NetWorkUtil.closeKeybord(et_mail, LoginActivity.this);
				NetWorkUtil.closeKeybord(et_pwd, LoginActivity.this);
				Toast.makeText(LoginActivity.this, R.string.login_successful, Toast.LENGTH_SHORT).show();
				break;
			case 5:
				mDialog.cancel();
				// 关闭软键盘
				NetWorkUtil.closeKeybord(et_mail, LoginActivity.this);
				NetWorkUtil.closeKeybord(et_pwd, LoginActivity.this);
				Toast.makeText(LoginActivity.this, R.string.login_successful, Toast.LENGTH_SHORT).show();
				break;
			case -1:
				mDialog.cancel();
				Toast.makeText(LoginActivity.this, R.string.login_server_failed, Toast.LENGTH_SHORT).show();
				break;
			case 1:
				mDialog.cancel();
				Toast.makeText(LoginActivity.this, R.string.username_or_password_is_empty, Toast.LENGTH_SHORT).show();
				break;
			case 2:
				mDialog.cancel();
				Toast.makeText(LoginActivity.this, R.string.password_error, Toast.LENGTH_SHORT).show();
				break;
			case 3:
				mDialog.cancel();
				Toast.makeText(LoginActivity.this, R.string.login_exception, Toast.LENGTH_SHORT).show();
				break;
			case 4:
				mDialog.cancel();
				Toast.makeText(LoginActivity.this, R.string.user_information_is_incorrectly_filled, Toast.LENGTH_SHORT).show();
				break;

			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		// 初始化
		initView();
		sp = this.getSharedPreferences("setting", Context.MODE_PRIVATE);
		// 读取SharedPreferences,获取到邮箱地址和密码,自动登陆
		String mail = sp.getString("email", "");
		String pwd = sp.getString("pwd", "");
		// Auto-login happens only when both saved values are non-empty; otherwise the screen waits
		// for input.
		if (!mail.equals("") && !TextUtils.isEmpty(pwd)) {
			et_mail.setText(mail);
			et_pwd.setText(pwd);
			// 执行登陆操作
			login(mail, pwd);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		et_mail = (EditText) findViewById(R.id.et_mail);
		et_pwd = (EditText) findViewById(R.id.et_pwd);
		bt_login = (Button) findViewById(R.id.bt_login);
		bt_back = (Button) findViewById(R.id.bt_back);
		tv_register = (TextView) findViewById(R.id.tv_register);
		tv_reset_pwd = (TextView) findViewById(R.id.tv_reset_pwd);
		tv_tourist = (TextView) findViewById(R.id.tv_tourist);
		setOnclick();
	}

	/**
	 * 设置监听
	 */
	private void setOnclick() {
		bt_login.setOnClickListener(this);
		bt_back.setOnClickListener(this);
		tv_register.setOnClickListener(this);
		tv_reset_pwd.setOnClickListener(this);
		tv_tourist.setOnClickListener(this);

	}

	private void login(final String user_mail, final String user_pwd) {
		// 做登陆网络请求的判断
		if (NetWorkUtil.CheckNetworkState(LoginActivity.this)) {
			// 用户名和密码为空判断
			if (!TextUtils.isEmpty(user_mail) && !TextUtils.isEmpty(user_pwd)) {
				// 弹出对话框
				mDialog = new ProgressDialog(LoginActivity.this);
				// A touch outside the dialog cannot dismiss it, so it stays until the Handler
				// cancels it.
				mDialog.setCanceledOnTouchOutside(false);
				mDialog.setTitle(R.string.login_loading);
				mDialog.show();
				// One Message is shared by both callbacks, and whichever callback runs sets what
				// and sends it.
				final Message message=Message.obtain();
				// 连接服务器
				OkHttpUtils.get().url(NetUrl.USER_LOGIN)
						.addParams("user.uemail", user_mail)
						.addParams("user.upassword", user_pwd).build()
						.execute(new StringCallback() {

							@Override
							public void onError(Call call, Exception e,
									int id) {
								Log.e(TAG, "请求失败==" + id + "--"
										+ e.getMessage());
								// 设置登录失败
								message.what = -1;
								hander.sendMessage(message);
							}

							@Override
							public void onResponse(String response, int id) {
								if (response != null) {
									Log.e("onResponse", response);
									JSONObject jsonObject;
									try {
										jsonObject = new JSONObject(response);
										// getString throws JSONException if "result" is missing,
										// which lands in the catch and reports code 3.
										String resultString=jsonObject.getString("result");
										if (resultString.equals("0")) {
											// 设置是否登陆成功
											message.what = 0;
											// The id goes into message.obj, but the Handler reads
											// only what.
											message.obj=jsonObject.getString("id");
											// 将邮箱地址和密码保存在SharedPreferences中，一遍后面使用
											sp.edit()
													.putString(
															"email",
															et_mail.getText()
																	.toString()
																	.trim())
													.commit();
											// The saved email and pwd come from the text fields,
											// trimmed. For auto-login these fields hold the stored
											// values, so those values are written back unchanged.
											sp.edit()
													.putString(
															"pwd",
															et_pwd.getText()
																	.toString()
																	.trim())
													.commit();
											sp.edit()
													.putString(
															"uid",
															jsonObject.getString("id")+"")
													.commit();

											sp.edit()
													.putString(
															"isTourist",
															"true")
													.commit();
											// isactivated is "no" for result 0 and "yes" for
											// result 5; the two success branches differ only in
											// this value.
											sp.edit()
											.putString(
													"isactivated",
													"no")
											.commit();

											// 跳转到MainActivity
											startActivity(new Intent(LoginActivity.this,MainActivity.class));
											// 销毁之前的Activity
											if (MyApplication.getInstance().list.size()>0) {
												MyApplication.getInstance().list.get(0).finish();
											}
											// Finishing this activity as well means pressing back
											// in MainActivity cannot return to the login form.
											LoginActivity.this.finish();
										}
										else if (resultString.equals("1")) {
											message.what = 1;
										}
										else if (resultString.equals("2")) {
											message.what = 2;
										}
										else if (resultString.equals("3")) {
											message.what = 3;
										}
										else if (resultString.equals("4")) {
											message.what = 4;
										}
										else if (resultString.equals("5")) {
											// what is set to 5 and then overwritten with 0, so the
											// Handler sees the same code as for result 0.
											message.what = 5;
											
											// 设置是否登陆成功
											message.what = 0;
											message.obj=jsonObject.getString("id");
											// 将邮箱地址和密码保存在SharedPreferences中，一遍后面使用
											sp.edit()
													.putString(
															"email",
															et_mail.getText()
																	.toString()
																	.trim())
													.commit();
											sp.edit()
													.putString(
															"pwd",
															et_pwd.getText()
																	.toString()
																	.trim())
													.commit();
											sp.edit()
													.putString(
															"uid",
															jsonObject.getString("id")+"")
													.commit();

											sp.edit()
													.putString(
															"isTourist",
															"true")
													.commit();
											sp.edit()
											.putString(
													"isactivated",
													"yes")
											.commit();
											// 跳转到MainActivity
											startActivity(new Intent(LoginActivity.this,MainActivity.class));
											// 销毁之前的Activity
											if (MyApplication.getInstance().list.size()>0) {
												MyApplication.getInstance().list.get(0).finish();
											}
											LoginActivity.this.finish();
										}
										// On success this is sent after startActivity and finish,
										// so the toast still appears while the new screen opens.
										hander.sendMessage(message);
									} catch (JSONException e) {
										e.printStackTrace();
										// Covers malformed JSON and a missing "result" or "id"
										// key.
										message.what = 3;
										hander.sendMessage(message);
									}
								}

							}
						});
			} else {// 用户名或密码为空的时候
				// Empty fields are caught here, before any dialog is shown or request is sent.
				Toast.makeText(LoginActivity.this, R.string.username_or_password_is_empty, Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(LoginActivity.this, R.string.the_current_network_is_unavailable, Toast.LENGTH_SHORT)
					.show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回键
		case R.id.bt_back:
			NetWorkUtil.closeKeybord(et_mail, LoginActivity.this);
			NetWorkUtil.closeKeybord(et_pwd, LoginActivity.this);
			LoginActivity.this.finish();
			break;
		// 登陆按钮
		case R.id.bt_login:
			// 获取到用户名和密码
			String user_mail = et_mail.getText().toString().trim();
			// login checks the trimmed text for emptiness, so fields holding only spaces count as
			// empty.
			String user_pwd = et_pwd.getText().toString().trim();
			// 登陆
			login(user_mail, user_pwd);
			break;
		case R.id.tv_register:
			startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
			break;
		case R.id.tv_reset_pwd:
			startActivity(new Intent(LoginActivity.this, ReSetPwdActivity.class));
			break;
		case R.id.tv_tourist://免费试用
			// Carries on without an account, back to the main screen.
			startActivity(new Intent(LoginActivity.this, MainActivity.class));
			// Same exit as a successful login, but nothing is written to the preferences.
			if (MyApplication.getInstance().list.size()>0) {
				MyApplication.getInstance().list.get(0).finish();
			}
			LoginActivity.this.finish();
			break;
		}
	}

}

/*
 * Lets the user request a password-recovery mail for an email address. A click on the reset button
 * runs reSetPwd, which checks the network and that the email is not empty, then shows a progress
 * dialog. It sends a GET with the email and a country value picked from the device language. The
 * StringCallback closes the dialog and turns the server's result code into a toast, and only code
 * 0 closes the screen.
 */
package com.lorvovel.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lorvovel.url.NetUrl;
import com.lorvovel.util.NetWorkUtil;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.Locale;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 找回密码Activity
 */
public class ReSetPwdActivity extends Activity implements View.OnClickListener {

	private Button bt_back, bt_reset_pwd;// 返回键,重置密码
	private EditText et_user_email;// 用户邮箱
	private String TAG = "ReSetPwdActivity";
	private ProgressDialog mDialog;// 现在找回密码 网络等待效果

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.reset_pwd);
		initView();

	}

	@Override
	protected void onResume() {
		super.onResume();
		
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		bt_back = (Button) findViewById(R.id.bt_back);
		et_user_email = (EditText) findViewById(R.id.et_mail);
		bt_reset_pwd = (Button) findViewById(R.id.bt_rest_pwd);
		setOnclick();
	}

	/**
	 * 设置监听器
	 */
	private void setOnclick() {
		bt_back.setOnClickListener(this);
		bt_reset_pwd.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			finish();
			break;
		case R.id.bt_rest_pwd:
			reSetPwd();
			break;
		}
	}

	
	//判断当前地区是中文还是其他语言
	private boolean isZh() {
		// Reads the configured UI locale; a language of "zh" gives true and "en" gives false.
		Locale locale = this.getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		if (language.endsWith("zh")) {
		  return true;
		} else {
		  return false;
		}
	}
	/**
	 * 重置密码--请求服务器
	 */
	private void reSetPwd() {
		String user_email = et_user_email.getText().toString().trim();
		String country;
		// The server gets "china" for a Chinese UI language and "eng" for every other one, so "fr"
		// also sends "eng".
		if(isZh()){
			country = "china";
		}else{
			country = "eng";
		}
		// The network is tested before the email, so an offline user sees the network message even
		// when the field is empty.
		if (NetWorkUtil.CheckNetworkState(this)) {
			// 检测当前网络是否可用
			if (!TextUtils.isEmpty(user_email) ) {
				// 邮箱不能为空
				mDialog = new ProgressDialog(this);
				// Touches outside the dialog do not dismiss it, so it stays up until one of the
				// callbacks below cancels it.
				mDialog.setCanceledOnTouchOutside(false); 
				mDialog.setTitle(R.string.requesting_server_now);
				
				mDialog.show();
				// 邮箱不为空
				OkHttpUtils.get().url(NetUrl.FIND_PWD)
						.addParams("email", user_email).addParams("country", country).build()
						.execute(new StringCallback() {

							@Override
							public void onError(Call call, Exception e,
									int id) {
								Log.e(TAG, "请求失败==" + id + "--" + e.getMessage());
								// Closes the dialog opened just before the request; the request id
								// and exception message are only logged.
								mDialog.cancel();
								Toast.makeText(ReSetPwdActivity.this, R.string.request_server_failed, Toast.LENGTH_SHORT)
										.show();
							}

							@Override
							public void onResponse(String response,
									int id) {
								if (response != null) {
									mDialog.cancel();
									// 准确的服务器返回包
									try {
										JSONObject obj = new JSONObject(
												response);
										String code = obj
												.getString("result");
										// Only code 0 finishes the screen; codes 1 to 3 each show
										// their own message and keep the typed email for a retry,
										// and any other value shows nothing and is only logged
										// below.
										if (code.equals("0")) {
											// 发送找回密码邮件成功
											Toast.makeText(ReSetPwdActivity.this, R.string.retrieve_password_mail_sent_successfully,
													Toast.LENGTH_SHORT).show();
											finish();
										} else if (code.equals("2")) {
											// 当前用户不存在或者country为空
											Toast.makeText(
													ReSetPwdActivity.this,
													R.string.the_user_is_not_registered_or_country_is_empty,
													Toast.LENGTH_SHORT)
													.show();

										} else if (code.equals("1")) {
											// 发送邮件发生异常
											Toast.makeText(
													ReSetPwdActivity.this,
													R.string.send_mail_to_an_exception,
													Toast.LENGTH_SHORT)
													.show();

										} else if (code.equals("3")) {
											// 找回密码异常
											Toast.makeText(
													ReSetPwdActivity.this,
													R.string.abnormal_password_retrieval,
													Toast.LENGTH_SHORT)
													.show();

										}
										Log.e("onResponse", code);
									} catch (JSONException e) {
										e.printStackTrace();
										// Reached when the body is not JSON or has no result
										// field; the user sees the same message as for code 3.
										Toast.makeText(ReSetPwdActivity.this, R.string.abnormal_password_retrieval,
												Toast.LENGTH_SHORT).show();
									}
								}
							}
						});
			} else {
				Toast.makeText(this, R.string.email_empty,
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, R.string.the_current_network_is_unavailable,
					Toast.LENGTH_SHORT).show();
		}

	}

}

/*
 * Changes the account password on the server. onResume prefills the email from the "setting"
 * preferences, where RegisterActivity saves it after sign-up, and hides the keyboard. The confirm
 * click runs reSetPwd, which checks the network and that all three trimmed fields are filled, then
 * POSTs the email, current password and new password behind a progress dialog. The callback closes
 * the dialog and maps the result code to a toast; on code 0 it stores the new password under "pwd"
 * and finishes.
 */
package com.lorvovel.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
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
 * 修改密码Activity
 */
public class UpDatePwdActivity extends Activity implements View.OnClickListener {

	private Button bt_back, bt_confirm;// 返回键,确认修改密码
	private EditText et_user_email, et_used_pwd, et_new_pwd;// 用户邮箱,原密码,新密码
	private String TAG = "UpDatePwdActivity";
	private ProgressDialog mDialog;// 修改密码 网络等待效果
	/**
	 * Assigned in onResume; the success callback writes the new password through it.
	 */
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 软键盘弹出时调整布局
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setContentView(R.layout.update_pwd);
		initView();

	}


	/**
	 * 初始化控件
	 */
	private void initView() {
		bt_back = (Button) findViewById(R.id.bt_back);
		et_user_email = (EditText) findViewById(R.id.et_user_email);// 用户邮箱
		et_used_pwd = (EditText) findViewById(R.id.et_used_pwd);// 用户常用密码
		et_new_pwd = (EditText) findViewById(R.id.et_new_pwd);// 新密码
		bt_confirm = (Button) findViewById(R.id.bt_confirm);// 确认修改密码
		setOnclick();
	}

	// 填入已保存的邮箱，并隐藏软键盘
	@Override
	protected void onResume() {
		// Read on every resume, so a saved email replaces whatever was typed when the user comes
		// back; an empty saved value leaves the field as it is.
		sp = getSharedPreferences("setting",Context.MODE_PRIVATE);
		String email = sp.getString("email", "");
		if(!TextUtils.isEmpty(email)){
			et_user_email.setText(email);
		}
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		super.onResume();
	}

	/**
	 * 设置监听器
	 */
	private void setOnclick() {
		bt_back.setOnClickListener(this);
		bt_confirm.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			finish();
			break;
		case R.id.bt_confirm:
			reSetPwd();
			break;
		}
	}

	/**
	 * 修改密码--请求服务器
	 */
	private void reSetPwd() {
		// All three values are trimmed, so a field holding only spaces counts as empty in the
		// check below.
		String user_email = et_user_email.getText().toString().trim();
		String used_pwd = et_used_pwd.getText().toString().trim();
		String new_pwd = et_new_pwd.getText().toString().trim();

		if (NetWorkUtil.CheckNetworkState(this)) {
			// 检测当前网络是否可用
			if (!TextUtils.isEmpty(used_pwd) && !TextUtils.isEmpty(new_pwd)
					&& !TextUtils.isEmpty(user_email)) {
				// 用户名与密码不能为空
				mDialog = new ProgressDialog(this);
				// Outside touches cannot dismiss the dialog; it is closed by whichever callback
				// runs, and the request sends the current password as user.upassword and the
				// replacement as newPassword.
				mDialog.setCanceledOnTouchOutside(false);
				mDialog.setTitle(R.string.requesting_server_now);
				mDialog.show();
				// 用户名或密码不为空
				OkHttpUtils.post().url(NetUrl.UPDATE_PWD)
						.addParams("user.uemail", user_email)
						.addParams("user.upassword", used_pwd)
						.addParams("newPassword", new_pwd).build()
						.execute(new StringCallback() {

							@Override
							public void onError(Call call, Exception e, int id) {
								mDialog.cancel();
								Log.e(TAG, "请求失败==" + id + "--" + e.getMessage());
								Toast.makeText(UpDatePwdActivity.this,
										R.string.request_server_failed,
										Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onResponse(final String response, int id) {
								// Cancelled before the null check, so the dialog also closes for a
								// null body.
								mDialog.cancel();
								try {
									if (response != null) {

										JSONObject obj = new JSONObject(
												response);
										String code = obj.getString("result");
										// Only code 0 finishes the screen; codes 1 to 3 keep the
										// form for another try, and other codes are only logged.
										if (code.equals("0")) {
											Toast.makeText(
													UpDatePwdActivity.this,
													R.string.password_successfully_modified,
													Toast.LENGTH_SHORT).show();
											//成功修改密码，修改sp密码
											sp.edit().putString("pwd", et_new_pwd.getText().toString().trim()).commit();
											// The stored password is read again from the field and
											// trimmed, matching the value sent, and commit saves
											// it synchronously before the screen closes.
											finish();
										} else if (code.equals("1")) {
											// 用户信息不完整
											Toast.makeText(
													UpDatePwdActivity.this,
													R.string.incomplete_user_information,
													Toast.LENGTH_SHORT).show();
										} else if (code.equals("2")) {
											// 当前密码错误
											Toast.makeText(
													UpDatePwdActivity.this,
													R.string.password_error,
													Toast.LENGTH_SHORT).show();
										} else if (code.equals("3")) {
											// 修改密码异常
											Toast.makeText(
													UpDatePwdActivity.this,
													R.string.abnormal_password_modify,
													Toast.LENGTH_SHORT).show();
										}
										Log.e("onResponse", code);
									}

								} catch (JSONException e) {
									// A body that is not JSON or lacks result gets the same
									// message as code 3.
									e.printStackTrace();
									Toast.makeText(UpDatePwdActivity.this,
											R.string.abnormal_password_modify,
											Toast.LENGTH_SHORT).show();
								}
							}
						});
			} else {
				// Shown when any of the three trimmed fields is empty.
				Toast.makeText(this, R.string.the_value_you_entered_is_empty,
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, R.string.the_current_network_is_unavailable,
					Toast.LENGTH_SHORT).show();
		}

	}

}

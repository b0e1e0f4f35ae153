/*
 * Settings screen whose controls are loaded from the "setting" SharedPreferences file and written
 * straight back to it, with every value stored as a string. Five checkboxes go through
 * initCheckBox and store "true" or "false". The alarm range and map radio groups translate between
 * view ids and fixed strings. The ringtone group is built at runtime from the .mp3 files in the
 * assets root and stores the chosen file name. The activity joins MyApplication's list on create
 * and leaves it on destroy.
 */
package com.lorvovel.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.IOException;

/**
 * 设置页面: every change is written to "setting" at once
 */
public class SettingActivity extends Activity {
	private SharedPreferences sp;
	private Button bt_back;
	private RadioGroup rg_range, rg_map, rg_sound;
	private TextView tv_login, tv_update_pwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		// LoginActivity finishes list.get(0) after logging in
		MyApplication.getInstance().list.add(this);
		sp = getSharedPreferences("setting", Context.MODE_PRIVATE);
		bt_back = (Button) findViewById(R.id.bt_back);
		rg_range = (RadioGroup) findViewById(R.id.rg_range);
		rg_map = (RadioGroup) findViewById(R.id.rg_map);
		rg_sound = (RadioGroup) findViewById(R.id.rg_sound);
		tv_login = (TextView) findViewById(R.id.tv_login);
		tv_update_pwd = (TextView) findViewById(R.id.tv_update_pwd);

		// Defaults apply only while a key has never been written: set_open and set_connected start
		// checked, the other three unchecked.
		initCheckBox(R.id.cb_set_open, "set_open", "true");
		initCheckBox(R.id.cb_set_vibrate, "set_vibrate", "false");
		initCheckBox(R.id.cb_set_light, "set_light", "false");
		initCheckBox(R.id.cb_set_connected, "set_connected", "true");
		initCheckBox(R.id.cb_sb_jinyin, "sb_jinyin", "false");

		// 报警距离
		String range = sp.getString("range_dis", "rb_range_far");
		// Any stored value other than near or middle, including the default, selects far.
		if (range.equals("rb_range_near")) {
			rg_range.check(R.id.rb_range_near);
		} else if (range.equals("rb_range_middle")) {
			rg_range.check(R.id.rb_range_middle);
		} else {
			rg_range.check(R.id.rb_range_far);
		}
		// Registered after the initial check, because check fires the listener and would otherwise
		// write the loaded value straight back.
		rg_range.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any id other than near or middle saves far, matching the loading rule above.
				String value = "rb_range_far";
				if (checkedId == R.id.rb_range_near) {
					value = "rb_range_near";
				} else if (checkedId == R.id.rb_range_middle) {
					value = "rb_range_middle";
				}
				sp.edit().putString("range_dis", value).commit();
			}
		});

		// 地图
		rg_map.check(sp.getString("map", "google").equals("gaode") ? R.id.rb_gaode : R.id.rb_google);
		// Only "gaode" selects that button when loading, and every other id saves "google", so the
		// stored value is always one of those two.
		rg_map.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				sp.edit().putString("map", checkedId == R.id.rb_gaode ? "gaode" : "google").commit();
			}
		});

		// 报警铃声: the .mp3 files in assets
		String name = sp.getString("name", "alarm_fire.mp3");
		try {
			// Only the top level of assets is listed, and a button is checked only when its text
			// equals the stored name, so if that file is missing no button starts checked.
			for (String file : getAssets().list("")) {
				if (file.endsWith(".mp3")) {
					RadioButton rb = new RadioButton(this);
					// Runtime buttons need unique ids for the RadioGroup to track which one is
					// checked.
					rb.setId(View.generateViewId());
					rb.setText(file);
					rg_sound.addView(rb);
					if (file.equals(name)) {
						rg_sound.check(rb.getId());
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Registered after the loop so that building and checking the buttons writes nothing.
		rg_sound.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The file name is read back from the button's text, which was set to the asset
				// name above.
				RadioButton rb = (RadioButton) group.findViewById(checkedId);
				sp.edit().putString("name", rb.getText().toString()).commit();
			}
		});

		bt_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tv_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingActivity.this, LoginActivity.class));
			}
		});
		tv_update_pwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingActivity.this, UpDatePwdActivity.class));
			}
		});
	}

	/**
	 * A CheckBox for a "true"/"false" setting
	 */
	private void initCheckBox(int id, final String key, String def) {
		CheckBox cb = (CheckBox) findViewById(id);
		// Any stored text other than "true" shows as unchecked; the listener is set after
		// setChecked so loading writes nothing.
		cb.setChecked(sp.getString(key, def).equals("true"));
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				sp.edit().putString(key, String.valueOf(isChecked)).commit();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Pairs with the add in onCreate, so a destroyed screen does not stay in the shared list.
		MyApplication.getInstance().list.remove(this);
		super.onDestroy();
	}
}

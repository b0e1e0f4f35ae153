/*
 * Hosts one fragment at a time in the ll_map container, switched by a radio group: a map fragment
 * chosen by the "map" preference, or the saved-address list. The three fragments are created once
 * in initData and reused by every replace. currentModel records the mode, 0 for map and 1 for
 * list. Edit mode and its delete button only work in list mode.
 */
package com.lorvovel.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

public class LostActivity extends FragmentActivity {
	private RadioGroup rg;
	private RadioButton rb_map;
	private LinearLayout ll;
	private LostGaoDeMapFragment lostGaoDeMapFragment;
	private LostGoogleMapFragment lostGoogleMapFragment;
	private LostAddressListFragment lostListFragment;
	private SharedPreferences sp;
	private TextView tv_edit;
	private TextView tv_delete;
	/**
	 * Edit mode is on only while the list is shown; switching to the map resets it.
	 */
	public boolean isEdit=false;
	private Button bt_back;
	private LinearLayout ll_back;
	private int currentModel=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.lost);
		//初始化
		rg=(RadioGroup) findViewById(R.id.rg_group);
		rb_map=(RadioButton) findViewById(R.id.rb_map);
		ll=(LinearLayout) findViewById(R.id.ll_map);
		tv_edit=(TextView) findViewById(R.id.tv_edit);
		tv_delete=(TextView) findViewById(R.id.tv_delete);
		bt_back=(Button) findViewById(R.id.bt_back);
		//初始化数据
		initData();
		
		bt_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LostActivity.this.finish();
				
			}
		});
		tv_edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps are ignored in map mode. Leaving edit mode sets every row's "flag" to
				// "false" and hides delete, while entering it shows delete; either way the list
				// adapter is told to redraw.
				if (currentModel==1) {
					if (isEdit) {
						isEdit=false;
						tv_delete.setVisibility(View.GONE);
						for (int i = 0; i < lostListFragment.list.size(); i++) {
							lostListFragment.list.get(i).put("flag", "false");
						}
					}
					else {
						isEdit=true;
						tv_delete.setVisibility(View.VISIBLE);
					}
					lostListFragment.mAdapter.notifyDataSetChanged();
				}
				
				
			}
		});
		tv_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The list fragment handles the deletion; this button is visible only in edit
				// mode.
				lostListFragment.showDeleteDialog();
				
			}
		});
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.rb_map:
					FragmentManager mapFragmentManager=getSupportFragmentManager();
					FragmentTransaction mapTransaction = mapFragmentManager.beginTransaction();
					// Any stored value other than "gaode", including no value at all, gives the
					// Google map fragment.
					if (sp.getString("map", "google").equals("gaode")) {
						mapTransaction.replace(R.id.ll_map, lostGaoDeMapFragment,"lostGaoDeMapFragment").commit();
					}
					else {
						mapTransaction.replace(R.id.ll_map, lostGoogleMapFragment,"lostGoogleMapFragment").commit();
					}
					currentModel=0;
					tv_delete.setVisibility(View.GONE);
					isEdit=false;
					break;
				case R.id.rb_list:
					FragmentManager listFragmentManager=getSupportFragmentManager();
					FragmentTransaction listTransaction = listFragmentManager.beginTransaction();
					// isEdit is not changed here; it is already false because every switch to the
					// map clears it.
					listTransaction.replace(R.id.ll_map, lostListFragment,"lostListFragment").commit();
					currentModel=1;
					break;
				default:
					break;
				}
				
			}
		});
		
		
	}
	/**
	 * 初始化数据
	 */
	private void initData() {
		sp = getSharedPreferences("setting",
				Context.MODE_PRIVATE);
		lostGaoDeMapFragment = new LostGaoDeMapFragment();
		lostGoogleMapFragment = new LostGoogleMapFragment();
		lostListFragment=new LostAddressListFragment();
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// Each resume puts the map fragment back, so a change to the "map" setting made elsewhere
		// shows up on return.
		if (sp.getString("map", "google").equals("gaode")) {
			transaction.replace(R.id.ll_map, lostGaoDeMapFragment,"lostGaoDeMapFragment").commit();
		} else {
			transaction.replace(R.id.ll_map, lostGoogleMapFragment,"lostGoogleMapFragment").commit();
		}
		// If the list was showing, checking rb_map also fires the listener, which replaces the map
		// fragment again and turns edit mode off.
		rb_map.setChecked(true);
		currentModel=0;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e("LostActivity", "LostActivity-onDestroy()");
	}
	
	

}

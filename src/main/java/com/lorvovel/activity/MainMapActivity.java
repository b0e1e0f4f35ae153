package com.lorvovel.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Button;

/**
 * Hosts one map fragment in R.id.map, chosen by the "map" setting (default "google").
 */
public class MainMapActivity extends FragmentActivity {
	private GoogleMapFragment googleMapFragment;
	private GaoDeMapFragment gaoDeMapFragment;
	private SharedPreferences sp;
	private Button bt_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_map);
		bt_back = (Button) findViewById(R.id.bt_back);
		bt_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		sp = getSharedPreferences("setting", MODE_PRIVATE);
		// Read on every resume so a changed setting swaps the fragment. A fragment is created again
		// once the other one has replaced it. A value other than "google" or "gaode" leaves the
		// container unchanged.
		final String map = sp.getString("map", "google");
		Log.e("map", map);
		if (map.equals("google")) {
			if (googleMapFragment == null || !googleMapFragment.isAdded()) {
				googleMapFragment = new GoogleMapFragment();

				FragmentTransaction transa = getSupportFragmentManager()
						.beginTransaction();
				transa.replace(R.id.map, googleMapFragment, "googleMapFragment")
						.commit();
			}
		} else if (map.equals("gaode")) {
			if (gaoDeMapFragment == null || !gaoDeMapFragment.isAdded()) {
				gaoDeMapFragment = new GaoDeMapFragment();

				FragmentTransaction transa = getSupportFragmentManager()
						.beginTransaction();
				transa.replace(R.id.map, gaoDeMapFragment, "gaoDeMapFragment")
						.commit();
			}

		}
		super.onResume();
	}
}

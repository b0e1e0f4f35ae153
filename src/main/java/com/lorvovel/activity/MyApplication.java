/*
 * Publishes the application object through a static field and installs one OkHttp client, with
 * 15000 ms (15 s) connect and read timeouts, into OkHttpUtils for the requests the activities
 * build.
 */
package com.lorvovel.activity;

import android.app.Activity;
import android.app.Application;

import com.zhy.http.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class MyApplication extends Application {
    public ArrayList<Activity> list = new ArrayList<Activity>();
	
	public boolean isCarmea = false;
	public boolean isToux = false;
	public static MyApplication application;
	
	public int uid = -1;
	public static MyApplication getInstance(){
	    return application;
	}
	@Override
	public void onCreate() {
	    // Set before anything else so getInstance returns this object from here on; before
	    // onCreate runs it returns null.
	    application = this;
	    OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(15000L, TimeUnit.MILLISECONDS)
                .readTimeout(15000L, TimeUnit.MILLISECONDS)
                .build();


        OkHttpUtils.initClient(okHttpClient);
	    super.onCreate();
	}
	
	
}

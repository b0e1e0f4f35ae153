// Stand-in for okhttputils' OkHttpUtils (library not served): get()/post() request builders
// that send through one okhttp3 client.
package com.zhy.http.okhttp;

import okhttp3.OkHttpClient;

public class OkHttpUtils {
	private static OkHttpClient client;

	public static synchronized void initClient(OkHttpClient okHttpClient) {
		client = okHttpClient;
	}

	static synchronized OkHttpClient client() {
		if (client == null) {
			client = new OkHttpClient();
		}
		return client;
	}

	public static RequestBuilder get() {
		return new RequestBuilder(false);
	}

	public static RequestBuilder post() {
		return new RequestBuilder(true);
	}
}

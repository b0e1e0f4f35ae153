// Stand-in for okhttputils' RequestCall: sends the request asynchronously and calls the
// callback back on the Android main thread; a non-2xx answer counts as an error.
package com.zhy.http.okhttp;

import java.io.IOException;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.callback.Callback;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class RequestCall {
	private final Request request;

	RequestCall(Request request) {
		this.request = request;
	}

	public <T> void execute(final Callback<T> callback) {
		OkHttpUtils.client().newCall(request).enqueue(new okhttp3.Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				error(callback, call, e);
			}

			@Override
			public void onResponse(Call call, Response response) {
				try (ResponseBody body = response.body()) {
					if (!response.isSuccessful()) {
						throw new IOException("HTTP " + response.code() + " from " + request.url());
					}
					final T result = callback.parse(body);
					new Handler(Looper.getMainLooper()).post(() -> callback.onResponse(result, 0));
				} catch (Exception e) {
					error(callback, call, e);
				}
			}
		});
	}

	private static void error(final Callback<?> callback, final Call call, final Exception e) {
		new Handler(Looper.getMainLooper()).post(() -> callback.onError(call, e, 0));
	}
}

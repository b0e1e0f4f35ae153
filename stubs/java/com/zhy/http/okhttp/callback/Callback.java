// Stand-in for okhttputils' Callback base: parse runs on the network thread, onResponse and
// onError on the main thread (id is always 0).
package com.zhy.http.okhttp.callback;

import okhttp3.Call;
import okhttp3.ResponseBody;

public abstract class Callback<T> {
	public abstract T parse(ResponseBody body) throws Exception;

	public abstract void onError(Call call, Exception e, int id);

	public abstract void onResponse(T response, int id);
}

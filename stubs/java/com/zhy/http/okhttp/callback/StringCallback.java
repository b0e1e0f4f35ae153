// Stand-in for okhttputils' StringCallback: hands over the response body as text.
package com.zhy.http.okhttp.callback;

import okhttp3.ResponseBody;

public abstract class StringCallback extends Callback<String> {
	@Override
	public String parse(ResponseBody body) throws Exception {
		return body.string();
	}
}

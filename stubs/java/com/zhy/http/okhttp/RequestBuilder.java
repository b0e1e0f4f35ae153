// Stand-in for okhttputils' GET / POST-form builders: GET puts the params in the query
// string, POST sends them as a form-encoded body.
package com.zhy.http.okhttp;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;

public class RequestBuilder {
	private final boolean post;
	private String url;
	private final Map<String, String> params = new LinkedHashMap<String, String>();

	RequestBuilder(boolean post) {
		this.post = post;
	}

	public RequestBuilder url(String url) {
		this.url = url;
		return this;
	}

	public RequestBuilder addParams(String key, String value) {
		params.put(key, value);
		return this;
	}

	public RequestCall build() {
		Request.Builder request = new Request.Builder();
		if (post) {
			FormBody.Builder form = new FormBody.Builder();
			for (Map.Entry<String, String> p : params.entrySet()) {
				form.add(p.getKey(), p.getValue());
			}
			request.url(url).post(form.build());
		} else {
			HttpUrl.Builder query = HttpUrl.get(url).newBuilder();
			for (Map.Entry<String, String> p : params.entrySet()) {
				query.addQueryParameter(p.getKey(), p.getValue());
			}
			request.url(query.build());
		}
		return new RequestCall(request.build());
	}
}

// Stand-in for okhttputils' BitmapCallback: decodes the response body into a Bitmap; a body
// that is no image counts as an error.
package com.zhy.http.okhttp.callback;

import java.io.IOException;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import okhttp3.ResponseBody;

public abstract class BitmapCallback extends Callback<Bitmap> {
	@Override
	public Bitmap parse(ResponseBody body) throws Exception {
		Bitmap bitmap = BitmapFactory.decodeStream(body.byteStream());
		if (bitmap == null) {
			throw new IOException("response is not an image");
		}
		return bitmap;
	}
}

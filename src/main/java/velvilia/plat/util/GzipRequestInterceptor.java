package velvilia.plat.util;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * Requests whose body() is null, or whose header("Content-Encoding") is already set, pass on unchanged.
 * Only the others get the gzip header and a wrapped body.
 */
public class GzipRequestInterceptor implements Interceptor {

	// wraps the body so that it is written gzip-compressed
	private RequestBody gzip(final RequestBody body) {
		return new GzipRequestBody(body);
	}

	@Override
	public Response intercept(Interceptor.Chain chain) throws IOException {
		Request originalRequest = chain.request();
		if (originalRequest.body() == null
				|| originalRequest.header("Content-Encoding") != null) {
			return chain.proceed(originalRequest);
		}
		Request compressedRequest = originalRequest
				.newBuilder()
				.header("Content-Encoding", "gzip")
				.method(originalRequest.method(), gzip(originalRequest.body()))
				.build();
		return chain.proceed(compressedRequest);
	}
}

package velvilia.plat.util;

import com.d.a.r;
import com.d.a.w;
import com.d.a.x;
import com.d.a.y;

import java.io.IOException;

/**
 * Requests whose f() is null, or whose a("Content-Encoding") is already set, pass on unchanged.
 * Only the others get the gzip header and a wrapped body.
 */
public class GzipRequestInterceptor implements r {

	// wraps the body so that it is written gzip-compressed
	private x gzip(final x body) {
		return new GzipRequestBody(this, body);
	}

	@Override
	public y intercept(r.a chain) throws IOException {
		w originalRequest = chain.b();
		if (originalRequest.f() == null
				|| originalRequest.a("Content-Encoding") != null) {
			return chain.a(originalRequest);
		}
		w compressedRequest = originalRequest
				.h()
				.a("Content-Encoding", "gzip")
				.a(originalRequest.d(), gzip(originalRequest.f()))
				.d();
		return chain.a(compressedRequest);
	}
}

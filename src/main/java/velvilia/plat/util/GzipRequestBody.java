/*
 * Wraps another okhttp RequestBody, compresses it while writing, and reports the wrapped body's
 * media type unchanged.
 */
package velvilia.plat.util;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;

import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

/**
 * The body GzipRequestInterceptor sends: the original body written through a gzip stream. Its
 * length is unknown before it is written, so the request goes out chunked.
 */
class GzipRequestBody extends RequestBody {
	private final RequestBody body;

	GzipRequestBody(RequestBody body) {
		this.body = body;
	}

	@Override
	public MediaType contentType() {
		return body.contentType();
	}

	@Override
	public long contentLength() {
		return -1;
	}

	@Override
	public void writeTo(BufferedSink sink) throws IOException {
		BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
		body.writeTo(gzipSink);
		// Closing the gzip stream flushes the buffer and writes the gzip trailer. Without it, the
		// compressed body would end incomplete.
		gzipSink.close();
	}
}

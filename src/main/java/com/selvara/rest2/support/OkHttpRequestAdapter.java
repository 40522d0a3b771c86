/*
 * Adapts an immutable OkHttp Request to signpost's HttpRequest so the OAuth signer can read its
 * method, URL, headers, body and content type. Header writes rebuild the request, so unwrap must
 * be called after signing to get the signed copy; the URL cannot be changed.
 */
package com.selvara.rest2.support;

import android.util.Log;

import com.squareup.okhttp.Request;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oauth.signpost.http.HttpRequest;

import okio.Buffer;

public class OkHttpRequestAdapter implements HttpRequest {

	private static String LOG_TAG = OkHttpRequestAdapter.class.getName();
	private Request request;

	public OkHttpRequestAdapter(Request request) {
		this.request = request;
	}

	@Override
	public String getMethod() {
		return this.request.method();
	}

	@Override
	public String getRequestUrl() {
		return this.request.urlString();
	}

	@Override
	public void setRequestUrl(String url) {
		throw new RuntimeException("not allowed");
	}

	/**
	 * addHeader appends, so setting the same name twice leaves two values rather than replacing
	 * the first.
	 */
	@Override
	public void setHeader(String name, String value) {
		//re-create request to inject header
		this.request = request.newBuilder().addHeader(name, value).build();
	}

	@Override
	public String getHeader(String name) {
		return this.request.header(name);
	}

	@Override
	public Map<String, String> getAllHeaders() {
		Map<String, List<String>> headers = this.request.headers().toMultimap();
		Map<String, String> result = new HashMap<String, String>();

		//multimap is un-map-friendly.
		for(Map.Entry<String, List<String>> entry : headers.entrySet()) {
			if(entry.getValue().size() > 1)
				Log.w(LOG_TAG, String.format("header %s has %d values: %s", entry.getKey(),entry.getValue().size(), entry.getValue()));
			
			// Only the first value of a repeated header reaches the map.
			if(entry.getValue().size() > 0)
				result.put(entry.getKey(), entry.getValue().get(0));
		}
		
		return result;
	}

	@Override
	public InputStream getMessagePayload() throws IOException {
		final Buffer sink = new Buffer();
		// The whole body is copied into memory before any byte is returned.
		this.request.body().writeTo(sink);
		
		PipedInputStream in = new PipedInputStream();
		final PipedOutputStream out = new PipedOutputStream(in);
		// A separate thread writes into the pipe because the pipe's buffer is finite, and a write
		// on the reader's thread could block with nobody reading.
		new Thread(new Runnable(){
		
			public void run() {
				try {
					// sink.buffer() is the Buffer itself; writeTo drains it into the pipe.
					sink.buffer().writeTo(out);
				} catch (IOException e) {
					throw new RuntimeException(e);
				} finally {
					// closing lets the reader see end of stream
					try {
						out.close();
					} catch (IOException ignored) {
					}
				}
			}
		
		}).start();
			
		return in;
	}

	@Override
	public String getContentType() {
		// A form body carries its type itself until the network layer copies it into a header.
		if (this.request.header("Content-Type") == null && this.request.body() != null && this.request.body().contentType() != null)
			return this.request.body().contentType().toString();
		// Falls back to the header, which is null when neither the header nor the body gives a
		// type.
		return this.request.header("Content-Type");
	}

	@Override
	public Object unwrap() {
		return this.request;
	}
}

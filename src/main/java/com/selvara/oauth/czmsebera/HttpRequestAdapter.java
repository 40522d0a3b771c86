/*
 * Adapts a cz.msebera HttpUriRequest to Signpost's HttpRequest, so Signpost reads the method, URL,
 * headers and body and writes its header back onto that same request. The wrapped request is
 * changed in place, and unwrap returns it.
 */
package com.selvara.oauth.czmsebera;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpEntityEnclosingRequest;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;

/**
 * Signpost's view of a cz.msebera HttpClient request. setHeader replaces any header of that name.
 */
public class HttpRequestAdapter implements oauth.signpost.http.HttpRequest {

  private final HttpUriRequest request;

  public HttpRequestAdapter(HttpUriRequest request) {
    this.request = request;
  }

  @Override
  public String getMethod() {
    return request.getRequestLine().getMethod();
  }

  @Override
  public String getRequestUrl() {
    return request.getURI().toString();
  }

  @Override
  public void setRequestUrl(String url) {
    // The URL cannot be changed through this adapter, so a signer that rewrites the URL gets this
    // exception.
    throw new UnsupportedOperationException("the url of a HttpUriRequest cannot be changed");
  }

  @Override
  public void setHeader(String name, String value) {
    request.setHeader(name, value);
  }

  @Override
  public String getHeader(String name) {
    Header header = request.getFirstHeader(name);
    return header == null ? null : header.getValue();
  }

  @Override
  public Map<String, String> getAllHeaders() {
    Map<String, String> headers = new HashMap<String, String>();
    // When a header name repeats, the value of the later header wins in the map.
    for (Header header : request.getAllHeaders()) {
      headers.put(header.getName(), header.getValue());
    }
    return headers;
  }

  @Override
  public InputStream getMessagePayload() throws IOException {
    // Only entity-enclosing requests, such as POST or PUT, have a body; any other request returns
    // null.
    if (request instanceof HttpEntityEnclosingRequest) {
      HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
      return entity == null ? null : entity.getContent();
    }
    return null;
  }

  @Override
  public String getContentType() {
    // The entity's content type comes first, with a Content-Type header set on the request as the
    // fallback.
    if (request instanceof HttpEntityEnclosingRequest) {
      HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
      if (entity != null && entity.getContentType() != null) {
        return entity.getContentType().getValue();
      }
    }
    return getHeader("Content-Type");
  }

  @Override
  public Object unwrap() {
    return request;
  }
}

package com.selvara.oauth.czmsebera;

import cz.msebera.android.httpclient.client.methods.HttpUriRequest;

import oauth.signpost.AbstractOAuthConsumer;
import oauth.signpost.http.HttpRequest;

/**
 * OAuth consumer signing cz.msebera HttpClient requests.
 *
 */
public class CommonsHttpOAuthConsumer extends AbstractOAuthConsumer {
  
  /**
   * The OAuth library's consumer base class is serializable, so this subclass fixes its serial
   * version.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Instantiates a new commons http o auth consumer.
   *
   * @param consumerKey the consumer key
   * @param consumerSecret the consumer secret
   */
  public CommonsHttpOAuthConsumer(String consumerKey, String consumerSecret) {
    super(consumerKey, consumerSecret);
  }

  @Override
  protected HttpRequest wrap(Object request) {
    // Anything that is not a cz.msebera HttpRequest is rejected with an IllegalArgumentException
    // before it is adapted for signing.
    if (!(request instanceof cz.msebera.android.httpclient.HttpRequest)) {
      throw new IllegalArgumentException(
          "This consumer expects requests of type "
              + cz.msebera.android.httpclient.HttpRequest.class.getCanonicalName());
    }
    return new HttpRequestAdapter((HttpUriRequest) request);
  }

}

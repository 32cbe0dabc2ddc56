/*
 * Apache HTTP client whose connection manager registers plain sockets for http on port 80 and the
 * library's default TLS socket factory for https on port 443.
 */
package com.prirerio.utils;

import android.content.Context;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;

/**
 * HTTP client that speaks both http and https.
 */
public class HttpsClient extends DefaultHttpClient {

    public HttpsClient(Context context) {
        super();
    }

    /**
     * DefaultHttpClient calls this when it first needs a connection manager.
     * SingleClientConnManager manages one connection at a time, so requests through one client
     * have to run one after another.
     */
    @Override
    protected ClientConnectionManager createClientConnectionManager() {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        return new SingleClientConnManager(getParams(), registry);
    }
}

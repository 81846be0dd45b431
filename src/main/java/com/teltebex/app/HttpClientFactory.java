/*
 * Lazily builds one shared HTTP client with a thread-safe connection pool, 12-second connect and
 * read timeouts and HTTP/1.1, and returns that same instance on every later call.
 */
package com.teltebex.app;

import org.apache.http.HttpHost;
import org.apache.http.HttpVersion;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpClientFactory {

	private static DefaultHttpClient client;

	/**
	 * Synchronized, so concurrent first calls cannot each build a separate client.
	 */
	public synchronized static DefaultHttpClient getThreadSafeClient() {

		if (client != null)
			return client;

		HttpParams registerParams=new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(registerParams, 12000);
		HttpConnectionParams.setSoTimeout(registerParams, 12000);
		registerParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
				HttpVersion.HTTP_1_1);
		// A pool of connections, so threads sharing the client each get their own.
		client = new DefaultHttpClient(new ThreadSafeClientConnManager(registerParams,
				SchemeRegistryFactory.createDefault()), registerParams);
		// Sets the default proxy to a copy of the library's NO_HOST marker, which it treats as no
		// proxy.
		HttpHost proxy = new HttpHost(ConnRouteParams.NO_HOST);
		client.getParams().setParameter(ConnRouteParams.DEFAULT_PROXY, proxy);
		return client;
	}

}

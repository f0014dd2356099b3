/*
 * Keeps one pooled HttpClient for the whole app. It is built on first use with connect and read
 * timeouts, and the proxy route is set again on every fetch from the current network type. release
 * shuts the pool down, and the next fetch builds a new client. All methods are synchronized on the
 * single instance.
 */
package com.bravatro.weibo.common;

import com.bravatro.weibo.config.Define;
import com.bravatro.weibo.config.NetManager;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.impl.client.SystemDefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 全程共用一个线程安全的HttpClient(连接池)；wap接入时走运营商代理，否则按系统代理设置。
 */
public class HttpClientFactory {
	private static HttpClientFactory _factory;
	private HttpClient mClient;

	public static synchronized HttpClientFactory getInstance() {
		if (_factory == null)
			_factory = new HttpClientFactory();
		return _factory;
	}

	public synchronized HttpClient getHttpClient() {
		if (mClient == null) {
			mClient = new SystemDefaultHttpClient() {// Android's own SSLSocketFactory has no getSystemSocketFactory()
				protected ClientConnectionManager createClientConnectionManager() { return new PoolingClientConnectionManager(); }
			};
			HttpParams params = mClient.getParams();
			// Connect timeout is 20 seconds and read (socket) timeout is 30 seconds, in
			// milliseconds.
			HttpConnectionParams.setConnectionTimeout(params, 20000);
			HttpConnectionParams.setSoTimeout(params, 30000);
		}
		HttpParams params = mClient.getParams();
		// The network can change between calls, so the proxy is set or removed on each fetch, not
		// only when the client is built. A proxy network without a host falls back to no default
		// proxy.
		if (NetManager.mNetType == Define.NET_PROXY && NetManager.mProxyHost != null)
			params.setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(NetManager.mProxyHost, NetManager.mProxyPort));
		else
			params.removeParameter(ConnRoutePNames.DEFAULT_PROXY);
		return mClient;
	}

	/** 退出时释放连接 */
	public synchronized void release() {
		if (mClient != null) {
			// Closing the connection manager closes the pooled connections; the field is cleared
			// so that a later getHttpClient builds a fresh client.
			mClient.getConnectionManager().shutdown();
			mClient = null;
		}
	}
}

/*
 * Builds a pooled Apache HttpClient whose https connections trust only the given key store, allow
 * only TLSv1.1 and TLSv1.2 and check hostnames strictly. getHttpClient sets the socket, connect
 * and pool-wait timeouts from the configured seconds, then builds the pool from getRegistry, which
 * in turn gets its SSLContext from getSSLContexts. Each call returns a new client with its own
 * pool.
 */
package com.quavevia.module.webservice;

import com.quavevia.module.common.Configuration;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public class SSLSocketFactoryEx
{	
	private Registry<ConnectionSocketFactory> getRegistry (KeyStore ks) throws KeyManagementException, NoSuchAlgorithmException
	{
		SSLContext sslcontext = null;
		try
		{
			sslcontext = getSSLContexts (ks);
		}
		catch (Exception e)
		{
			e.printStackTrace ();
		}
		
		// The null argument leaves the cipher suites at the SSL context's defaults; only the
		// protocol list is restricted.
		SSLConnectionSocketFactory sslcf = new SSLConnectionSocketFactory (sslcontext, new String[] {"TLSv1.1", "TLSv1.2"}, 
			null, SSLConnectionSocketFactory.STRICT_HOSTNAME_VERIFIER);
			
		return RegistryBuilder.<ConnectionSocketFactory>create ().register("http", PlainConnectionSocketFactory.getSocketFactory ())
			.register("https", sslcf).build ();		
	}

	private SSLContext getSSLContexts(KeyStore ks) throws KeyStoreException, NoSuchAlgorithmException, 
		CertificateException, IOException, KeyManagementException
	{
		// The key store is used only as trust material; no client key material is loaded.
		return SSLContexts.custom ().loadTrustMaterial (ks).build ();
	}
   
	public HttpClient getHttpClient (KeyStore ks)
	{
		// All three timeouts use the same configured value times 1000, so 20 seconds gives 20000
		// milliseconds for each.
		final RequestConfig requestConfig = RequestConfig.custom ()
			.setSocketTimeout (Configuration.getInstance ().getTimeout ()*1000)
			.setConnectTimeout (Configuration.getInstance ().getTimeout ()*1000)
			.setConnectionRequestTimeout (Configuration.getInstance ().getTimeout ()*1000).build ();
		
		PoolingHttpClientConnectionManager poolingConnManager = null;
		try
		{
			poolingConnManager = new PoolingHttpClientConnectionManager(getRegistry (ks));
		}
		catch (Exception e)
		{
			e.printStackTrace ();
		}
		
		// The pool holds at most 100 connections overall and 20 to any one route, so at most five
		// hosts can use their full share at once.
		poolingConnManager.setMaxTotal(100);
		poolingConnManager.setDefaultMaxPerRoute(20);
		
		return HttpClients.custom ().setDefaultRequestConfig (requestConfig).setConnectionManager (poolingConnManager).build ();
	}
}

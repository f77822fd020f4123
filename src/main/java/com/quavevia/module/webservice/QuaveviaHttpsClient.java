/*
 * Builds an Apache HttpClient whose https scheme checks hostnames strictly and trusts either the
 * configured connection key store or the platform certificates. createClientConnectionManager is
 * the client's hook for its connection manager; it registers http on port 80 and https on port 443
 * and sets both timeouts from the configuration. The configured timeout is in seconds, so 30
 * becomes 30000 milliseconds.
 */
package com.quavevia.module.webservice;

import com.quavevia.module.common.Configuration;

import java.security.KeyStore;
import java.util.HashMap;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.HttpConnectionParams;

public class QuaveviaHttpsClient extends DefaultHttpClient
{	
	/**
	 * Not read or written by the code shown.
	 */
	private final HashMap<String, String> hmRootCert = new HashMap<String, String>();

	/**
	 * Package-private, so only code in this package can create the client.
	 */
	QuaveviaHttpsClient ()
	{
		super();
	}

	/**
	 * Uses the configured connection key store as trust material when one is set. Otherwise it
	 * uses the platform's trusted certificates. Both paths apply strict hostname verification.
	 */
	private SSLSocketFactory newSslSocketFactory()
	{
		try
		{
		    KeyStore trusted = Configuration.getInstance().getConnectionKeyStore();
		    if (trusted != null)
		    {
		    	SSLSocketFactory sf = new SSLSocketFactory(trusted);
		    	sf.setHostnameVerifier (SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
		    	return sf;
		    }
		    else
		    {
				SSLSocketFactory sf = SSLSocketFactory.getSocketFactory ();
				sf.setHostnameVerifier (SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
				return sf;
		    }
		}
		catch (Exception e)
		{
			// Any failure building the factory, such as a key store error, becomes an unchecked
			// error, so creating the connection manager fails outright.
			throw new AssertionError(e);
		}
	}

	@Override
	protected ClientConnectionManager createClientConnectionManager()
	{
		SchemeRegistry registry = new SchemeRegistry();
		registry.register (new Scheme("http", PlainSocketFactory.getSocketFactory (), 80));
		registry.register (new Scheme("https", newSslSocketFactory (), 443));

		HttpConnectionParams.setConnectionTimeout (this.getParams (), Configuration.getInstance ().getTimeout()*1000);
		HttpConnectionParams.setSoTimeout (this.getParams (), Configuration.getInstance ().getTimeout()*1000);
			
		// SingleClientConnManager keeps one connection, so requests through this client cannot run
		// in parallel.
		return new SingleClientConnManager (getParams (), registry);
	}
	
}

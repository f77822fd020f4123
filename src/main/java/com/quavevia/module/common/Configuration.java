/*
 * Holds the process-wide connection settings in one lazily created instance, obtained through
 * getInstance and filled in through setters. String getters other than getIntegrationKey turn null
 * into an empty string, and isValid reports whether the URLs and server keys needed for use have
 * been set.
 */
package com.quavevia.module.common;

import java.security.KeyStore;

public class Configuration {
	/**
	 * Field delimiter for server replies; callers split on it with Pattern.quote because a bare
	 * pipe is a regex alternation.
	 */
	public static final String SEPARATOR = "|";
	
	private static Configuration instance = null;
	
	private KeyStore connectionKeyStore =  null;
	
	private String integrationKey = null;
	private String webServiceUrl;
	private int timeout;
	private String approvalUrl;
	private String authenticationUrl;
	private String serverEncPublicKey;
	private String serverSignPublicKey;

	// Singleton
	private Configuration() {
	}

	public String getApprovalUrl() {
		return approvalUrl != null ? approvalUrl : new String("");
	}

	public String getAuthenticationUrl() {
		return authenticationUrl != null ? authenticationUrl : new String("");
	}

	/**
	 * Creates the instance on the first call and returns the same object afterwards, so settings
	 * written by one caller are seen by all later callers.
	 */
	public static Configuration getInstance() {
		if (instance == null)
			instance = new Configuration();

		return instance;
	}
	
	public KeyStore getConnectionKeyStore() {
		return connectionKeyStore;
	}

	public String getIntegrationKey() {
		return integrationKey;
	}

	public String getServerEncPublicKey() {
		return serverEncPublicKey != null ? serverEncPublicKey : new String("");
	}

	public String getServerSignPublicKey() {
		return serverSignPublicKey != null ? serverSignPublicKey : new String("");
	}

	public int getTimeout() {
		return timeout;
	}

	public String getWebServiceUrl() {
		return webServiceUrl != null ? webServiceUrl : new String("");
	}

	/**
	 * Requires a non-empty webServiceUrl, approvalUrl and both server public keys;
	 * authenticationUrl, integrationKey, the key store and timeout are not checked, so a zero
	 * timeout still passes.
	 */
	public boolean isValid() {
		if (webServiceUrl == null || webServiceUrl.equals(""))
			return false;

		if (approvalUrl == null || approvalUrl.equals(""))
			return false;

		if (serverEncPublicKey == null || serverEncPublicKey.equals(""))
			return false;
		
		if (serverSignPublicKey == null || serverSignPublicKey.equals(""))
			return false;

		return true;
	}

	public void setApprovalUrl(String approvalUrl) {
		this.approvalUrl = approvalUrl;
	}
	
	public void setAuthenticationUrl(String authenticationUrl) {
		this.authenticationUrl = authenticationUrl;
	}
	
	public void setConnectionKeyStore(KeyStore connectionKeyStore) {
		this.connectionKeyStore = connectionKeyStore;
	}

	public void setIntegrationKey(String integrationKey) {
		this.integrationKey = integrationKey;
	}

	public void setServerEncPublicKey(String serverEncPublicKey) {
		this.serverEncPublicKey = serverEncPublicKey;
	}
	
	public void setServerSignPublicKey(String serverSignPublicKey) {
		this.serverSignPublicKey = serverSignPublicKey;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setWebServiceUrl(String webServiceUrl) {
		this.webServiceUrl = webServiceUrl;
	}
}

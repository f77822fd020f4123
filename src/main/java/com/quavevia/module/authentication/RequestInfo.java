/*
 * Plain holder for a request's details, with no checks and no derived values. Every field starts
 * as null, except type, which starts at 0. QrAuthentication.getQrRequestInfo sets only the method,
 * account id, request id, challenge and details, and it puts the scanned challenge into the last
 * three.
 */
package com.quavevia.module.authentication;

/**
 * An authentication or transaction request (type 1 = authentication).
 */
public class RequestInfo {
	/**
	 * A primitive int, so a request whose type was never set reads as 0, which is not the
	 * authentication value 1.
	 */
	private int type;
	private AuthenticationMethod authenticationMethod;
	private String requestId;
	private String clientId;
	private String requestTime;
	private String requestDate;
	private String username;
	private String companyName;
	private String appName;
	private String location;
	private String ip;
	private String randomString;
	private String details;
	/**
	 * For QR requests, this is the first field of the scanned code as read.
	 */
	private String accountId;
	/**
	 * For QR requests, the same challenge text is also stored as the request id and the details.
	 */
	private String qrchallenge;

	public int getType() {
		return type;
	}

	/**
	 * Takes a boxed Integer and unboxes it into the int field, so passing null throws
	 * NullPointerException.
	 */
	public void setType(Integer type) {
		this.type = type;
	}

	public AuthenticationMethod getAuthenticationMethod() {
		return authenticationMethod;
	}

	public void setAuthenticationMethod(AuthenticationMethod authenticationMethod) {
		this.authenticationMethod = authenticationMethod;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getRequestTime() {
		return requestTime;
	}

	public void setRequestTime(String requestTime) {
		this.requestTime = requestTime;
	}

	public String getRequestDate() {
		return requestDate;
	}

	public void setRequestDate(String requestDate) {
		this.requestDate = requestDate;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getRandomString() {
		return randomString;
	}

	public void setRandomString(String randomString) {
		this.randomString = randomString;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getQrchallenge() {
		return qrchallenge;
	}

	public void setQrchallenge(String qrchallenge) {
		this.qrchallenge = qrchallenge;
	}
}

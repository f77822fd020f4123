/*
 * Sends form-encoded HTTP POST requests to a server's /m/ endpoints for provisioning, device and
 * account binding, handling of pending authentication requests and offline challenge-response OTP,
 * and returns each raw response body as a string. The constructor builds one HttpClient, from the
 * configured connection key store when there is one, and every ws* method reuses it. Each ws*
 * method joins a base URL from the Configuration singleton with a path constant, posts the
 * caller's fields plus a pubkey field made by the key-hash helpers, rejects a zero-length body
 * with error 7005, and reads the body through inputStreamToString. Failures are logged by one of
 * two reporters, chosen by whether they are IOExceptions, and then rethrown unchanged.
 */
package com.quavevia.module.webservice;

import com.quavevia.module.common.Configuration;
import com.quavevia.module.common.ErrorDetails;
import com.quavevia.module.common.Utils;
import com.quavevia.module.device.CryptoUtil;
import com.quavevia.module.exception.QuaveviaException;
import com.quavevia.module.exception.CryptoException;
import com.quavevia.module.fingerprint.ExceptionReporter;
import com.quavevia.module.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

/**
 * Declared abstract, so it is used only through a subclass, which calls the protected ws* methods
 * with a prepared request string and gets back the unparsed reply text; the class itself keeps no
 * state beyond the HTTP client.
 */
public abstract class WebService {

    /**
     * Each path starts with a slash and is concatenated to the configured base URL as is, so a
     * base URL that ends in a slash gives a doubled slash in the request URL.
     */
    private static final String ONLINE_PROVISIONING_URL = "/m/device/onlineprovision";
    /**
     * Used by wsUploadUserCER, which posts under this path.
     */
    private static final String BIND_DEVICE_ACCOUNT_CERTIFICATE = "/m/request/userCertificate";
    private static final String SET_DEVICE_KEY_URL = "/m/device/setDeviceKey";
    private static final String GET_SERVER_TIME_URL = "/m/server/serverTimeWithKey";
    private static final String BIND_DEVICE_ACCOUNT_CR_OTP_URL = "/m/account/bindDeviceAccountCrOtp";
    private static final String BIND_DEVICE_ACCOUNT_SUCCESS_URL = "/m/account/bindDeviceAccountSuccess";
    private static final String BIND_DEVICE_ACCOUNT_URL = "/m/account/bindDeviceAccount";
    private static final String BIND_DEVICE_ACCOUNT_CR_OTP_SUCCESS_URL = "/m/account/bindDeviceAccountCrOtpSuccess";
    /**
     * Shared by wsGetPendingRequest and wsGetPendingRequests, so both post to the same endpoint.
     */
    private static final String GET_PENDING_REQUEST_URL = "/m/auth/getPendingRequests";
    private static final String GET_ACCOUNT_URL = "/m/account/getAccount";
    private static final String UPDATE_DEVICE_TOKEN_URL = "/m/device/updateDeviceToken";
    private static final String GET_REQUEST_URL = "/m/auth/getRequest";
    private static final String REJECT_REQUEST_URL = "/m/auth/rejectRequest";
    /**
     * The four approve paths are the only ones that can be sent to the separate authentication
     * URL; every other path always goes to the web service URL.
     */
    private static final String APPROVE_REQUEST_CR_URL = "/m/auth/crpush/approveRequest";
    private static final String APPROVE_REQUEST_QR_URL = "/m/auth/qrcode/approveRequest";
    private static final String APPROVE_REQUEST_MOBILEPKI_URL = "/m/auth/mobilepki/approveRequest";
    private static final String APPROVE_REQUEST_AUDIOPASS_URL = "/m/auth/audiopass/approveRequest";
    private static final String GET_OFFLINE_CR_OTP_URL = "/m/token/getOfflineCrOtp";
    private static final String GENERATE_CHALLENGE_OFFLINE_OTP_URL = "/m/token/generateChallengeOfflineCrOtp";
    private static final String SYNC_OFFLINE_CR_OTP_URL = "/m/token/syncOfflineCrOtp";
    private static final String GET_OFFLINE_CR_OTP_STATUS_URL = "/m/token/getOfflineCrOtpStatus";
    private static final String ACTIVE_OFFLINE_CR_OTP_URL = "/m/token/activateOfflineCrOtp";

    private static final String USER_AGENT = "QuaveviaApp/1.0";
    /**
     * Built once in the constructor and shared by every ws* call on this instance, so any
     * connection setup chosen there applies to all requests; being public and final, code outside
     * the class can use the same client too.
     */
    public final HttpClient httpClient;

    public WebService() {
        // The key store is read only here, so a key store set in Configuration after this object
        // is built has no effect on its client.
        KeyStore keyStore = Configuration.getInstance().getConnectionKeyStore();
        if( keyStore == null ) {
            // With no key store configured, a plain Apache DefaultHttpClient with its stock
            // connection setup is used.
            httpClient = new DefaultHttpClient();
        } else {
            // With a key store, SSLSocketFactoryEx builds the client and is handed the key store,
            // so all later requests go through the connections it sets up.
            SSLSocketFactoryEx socketFactory = new SSLSocketFactoryEx();
            httpClient = socketFactory.getHttpClient(keyStore);
        }
    }

    /**
     * Reads the whole stream line by line into one string and closes it. InputStreamReader is
     * created without a charset, so bytes are decoded with the platform default charset rather
     * than the charset the response declares.
     */
    public static String inputStreamToString(java.io.InputStream is) throws Exception {
        String line = "";
        StringBuilder total = new StringBuilder();

       // Wrap a BufferedReader around the InputStream
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));


       // Read response until the end
        while ((line = rd.readLine()) != null) {
            // readLine strips line terminators, so lines are joined with nothing between them: a
            // body of "a\nb\n" comes back as "ab".
            total.append(line);
        }
        // Closing the BufferedReader also closes the wrapped InputStream, so the entity content
        // can't be read again after this returns.
        rd.close();
        return total.toString();
    }

    /**
     * Builds a fixed prefix, then accountID, then deviceTokenID, then deviceID reversed, hashes
     * the UTF-16-free byte form from getBytes with algorithm selector 2 of CryptoUtil.hash, and
     * Base64-encodes the digest. For accountID "A1", deviceTokenID "T9" and deviceID "abc" the
     * hashed text is the prefix followed by "A1T9cba". A null accountID or deviceTokenID is
     * appended as the text "null", while a null deviceID makes new StringBuilder throw
     * NullPointerException, which is not caught here.
     */
    protected String genDeviceFingerPrint(String accountID, String deviceTokenID, String deviceID) {
        byte[] digest = null;
        try{
            StringBuilder builder = new StringBuilder();
            // The prefix is part of every hashed input, so changing it changes every fingerprint
            // this method produces.
            builder.append("1d3nTiC@+10n");
            builder.append(accountID);
            builder.append(deviceTokenID);
            // Reversal is per character: "abc123" becomes "321cba" before it is appended.
            builder.append(new StringBuilder(deviceID).reverse().toString());
            // getBytes uses the platform default charset, so non-ASCII identifiers can hash
            // differently on platforms with different defaults.
            digest = CryptoUtil.hash(2, builder.toString().getBytes());
            return CryptoUtil.base64Encode(digest);
        }
        catch(CryptoException ex){
            // A hashing or encoding failure yields an empty string instead of an exception, so
            // callers get an empty fingerprint and must check for it themselves.
            return new String("");
        }
        finally{
            // The finally block runs after the return expression has been evaluated, so the Base64
            // string is already built when the raw digest bytes are zeroed; digest stays null, and
            // nothing is cleared, when hash itself threw.
            if (digest != null) { Arrays.fill(digest, (byte) 0); }
        }
    }

    /**
     * Hashes the configured server encryption public key string with selector 2 and Base64-encodes
     * it with CryptoUtil; the builder only ever holds that one encoded value.
     */
    protected String getOnlyPublicServerEncKeyHash() throws QuaveviaException, CryptoException {
        StringBuilder builder = new StringBuilder();
            byte[] digest = CryptoUtil.hash(2, Configuration.getInstance().getServerEncPublicKey().getBytes());
            builder.append(CryptoUtil.base64Encode(digest));
        return builder.toString();
    }

    /**
     * Same hash as getOnlyPublicServerEncKeyHash, encoded with CryptoUtil.base64EncodeWebSafe
     * instead of base64Encode, so the two outputs can differ in their characters.
     */
    protected String getOnlyPublicServerEncKeyHashWebSafe() throws QuaveviaException, CryptoException {
        StringBuilder builder = new StringBuilder();
        byte[] digest = CryptoUtil.hash(2, Configuration.getInstance().getServerEncPublicKey().getBytes());
        builder.append(CryptoUtil.base64EncodeWebSafe(digest));
        return builder.toString();
    }

    /**
     * Unlike the other helpers, the digest is encoded with Utils.base64Encode, not
     * CryptoUtil.base64Encode. This value alone is the pubkey field sent by wsGetServerTime and
     * wsOnlineProvisionRequest.
     */
    protected String getOnlyPublicServerSignKeyHash() throws QuaveviaException, CryptoException {
        StringBuilder builder = new StringBuilder();
            byte[] digest = CryptoUtil.hash(2, Configuration.getInstance().getServerSignPublicKey().getBytes());
            builder.append(Utils.base64Encode(digest));
        return builder.toString();
    }

    /**
     * Returns the encryption-key hash and the signing-key hash joined by a vertical bar,
     * encryption first, as in "<encHash>|<signHash>". Both digests are recomputed on every call,
     * and this is the pubkey value for every ws* method except wsGetServerTime and
     * wsOnlineProvisionRequest.
     */
    protected String getPublicServerKeyHash() throws QuaveviaException, CryptoException {
        byte[] encDigest = CryptoUtil.hash(2, Configuration.getInstance().getServerEncPublicKey().getBytes());
        byte[] signDigest = CryptoUtil.hash(2, Configuration.getInstance().getServerSignPublicKey().getBytes());
        return CryptoUtil.base64Encode(encDigest) + "|" + CryptoUtil.base64Encode(signDigest);
    }

    /**
     * Checks that a signing key is configured, Base64-decodes it, builds an EC public key from the
     * decoded bytes and returns the result of ECDSA verification of signature over text. When the
     * configured key equals the empty string it throws CryptoException("Key not found") before any
     * decoding is tried.
     */
    protected boolean verifyWithServerKey(byte[] text, byte[] signature) throws CryptoException {
        if( Configuration.getInstance().getServerSignPublicKey().equals("") )
            throw new CryptoException("Key not found");

        // The key is read from Configuration a second time here, so the value checked above and
        // the value used are two separate reads of the singleton.
        return CryptoUtil.verifyEcdsa(CryptoUtil.generatePublicKey("EC",
                CryptoUtil.base64Decode(Configuration.getInstance().getServerSignPublicKey())), text, signature);

    }

    /**
     * Posts accountId, request and pubkey, in that order, to the activate offline CR OTP path on
     * the web service URL and returns the response body.
     */
    protected String wsActiveOfflineCrOtp(String accountID, String request) throws Exception {

        try {
            String url = Configuration.getInstance().getWebServiceUrl() + ACTIVE_OFFLINE_CR_OTP_URL;
            HttpPost httpPost = new HttpPost(url);
            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
            nameValuePair.add(new BasicNameValuePair("accountId", accountID));
            nameValuePair.add(new BasicNameValuePair("request", request));
            // The key hashes are computed inside the try, so a CryptoException or
            // QuaveviaException from them stops the call before any network traffic and is logged
            // by the generic catch below.
            nameValuePair.add(new BasicNameValuePair("pubkey", getPublicServerKeyHash()));
            // The fields are form-encoded as UTF-8, giving a body like
            // accountId=...&request=...&pubkey=..., with reserved characters percent-escaped and
            // spaces written as "+".
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair, HTTP.UTF_8));

            // Execute HTTP Post Request
            HttpResponse response = httpClient.execute(httpPost);
            // getContentLength returns -1 when the length is unknown, as with a chunked reply, so
            // only a reply that declares a length of 0 is turned into error 7005; an empty chunked
            // body passes and comes back as an empty string.
            if( response.getEntity().getContentLength() == 0 ) {
                Logger.log(Logger.ERROR, getClass(), "fn:wsActiveOfflineCrOtp :" + ErrorDetails.getErrorString(7005));
                throw new QuaveviaException(7005, ErrorDetails.getErrorString(7005));
            }
            java.io.InputStream is = response.getEntity().getContent();

            return inputStreamToString(is);
        } catch (IOException ex) {
            // IOException is caught first because a catch of a subclass after its superclass
            // Exception would not compile; network and stream failures are logged with their stack
            // trace and rethrown unchanged.
            StackTraceLogger.logStackTrace(ex, new StringBuilder("fn:wsActiveOfflineCrOtp :"), Logger.ERROR, getClass());
            throw ex;
        } catch (Exception ex) {
            // The 7005 QuaveviaException thrown inside the try is not an IOException, so it lands
            // here. It is therefore logged twice, once by Logger.log and once here, before being
            // rethrown unchanged.
            ExceptionReporter.logException(ex, new StringBuilder("fn:wsActiveOfflineCrOtp :"), Logger.ERROR, getClass());
            throw ex;
        }
    }

    /**
     * Posts accountId, request and pubkey to the audio approval path, using the authentication URL
     * as base when one is configured and the web service URL otherwise.
     */
    protected String wsApproveRequestAudioPass(String accountID, String request) throws Exception {

        try {
            String url = null;
            String authenticationUrl = Configuration.getInstance().getAuthenticationUrl();
            // Only a null authentication URL falls back to the web service URL; any non-null value
            // is used as the base as it is.
            if (authenticationUrl == null) {
                url = Configuration.getInstance().getWebServiceUrl() + APPROVE_REQUEST_AUDIOPASS_URL;
            } else {
                url = authenticationUrl + APPROVE_REQUEST_AUDIOPASS_URL;
            }

            HttpPost httpPost = new HttpPost(url);
            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
            nameValuePair.add(new BasicNameValuePair("accountId", accountID));
            nameValuePair.add(new BasicNameValuePair("request", request));
            nameValuePair.add(new BasicNameValuePair("pubkey", getPublicServerKeyHash()));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair, HTTP.UTF_8));
            // Sets User-Agent to "Android-Http", replacing the client's default header for this
            // request only.
            httpPost.setHeader(new BasicHeader("User-Agent", "Android-Http"));
            // Execute HTTP Post Request
            HttpResponse response = httpClient.execute(httpPost);
            if( response.getEntity().getContentLength() == 0 ) {
                Logger.log(Logger.ERROR, getClass(), "fn:wsApproveRequestAudioPass :" + ErrorDetails.getErrorString(7005));
                throw new QuaveviaException(7005, ErrorDetails.getErrorString(7005));
            }
            java.io.InputStream is = response.getEntity().getContent();


            return inputStreamToString(is);

        } catch (IOException ex) {
            StackTraceLogger.logStackTrace(ex, new StringBuilder("fn:wsApproveRequestAudioPass :"), Logger.ERROR, getClass());
            throw ex;
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, new StringBuilder("fn:wsApproveRequestAudioPass :"), Logger.ERROR, getClass());
            throw ex;
        }
    }

    /**
     * Same base-URL choice and fields as the audio approval, sent to the challenge-response
     * approval path; the header is set before the entity, and the order is free because both are
     * held on the request until execute.
     */
    protected String wsApproveRequestCr(String accountID, String request) throws Exception {

        try {
            String url = null;
            String authenticationUrl = Configuration.getInstance().getAuthenticationUrl();
            if (authenticationUrl == null) {
                url = Configuration.getInstance().getWebServiceUrl() + APPROVE_REQUEST_CR_URL;
            } else {
                url = authenticationUrl + APPROVE_REQUEST_CR_URL;
            }

            HttpPost httpPost = new HttpPost(url);
            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
            httpPost.setHeader(new BasicHeader("User-Agent", "Android-Http"));
            nameValuePair.add(new BasicNameValuePair("accountId", accountID));
            nameValuePair.add(new BasicNameValuePair("request", request));
            nameValuePair.add(new BasicNameValuePair("pubkey", getPublicServerKeyHash()));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair, HTTP.UTF_8));
            // Execute HTTP Post Request
            HttpResponse response = httpClient.execute(httpPost);
            if( response.getEntity().getContentLength() == 0 ) {
                Logger.log(Logger.ERROR, getClass(), "fn:wsGetPendingRequests :" + ErrorDetails.getErrorString(7005));
                throw new QuaveviaException(7005, ErrorDetails.getErrorString(7005));
            }
            java.io.InputStream is = response.getEntity().getContent();


            return inputStreamToString(is);

        } catch (IOException ex) {
            StackTraceLogger.logStackTrace(ex, new StringBuilder("fn:wsGetPendingRequests :"), Logger.ERROR, getClass());
            throw ex;
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, new StringBuilder("fn:wsGetPendingRequests :"), Logger.ERROR, getClass());
            throw ex;
        }
    }

    /**
     * Same base-URL choice, User-Agent header and fields as the challenge-response approval, sent
     * to the mobile PKI approval path.
     */
    protected String wsApproveRequestMobilePKI(String accountID, String request) throws Exception {

        try {
            String url = null;
            String authenticationUrl = Configuration.getInstance().getAuthenticationUrl();
            if (authenticationUrl == null) {
                url = Configuration.getInstance().getWebServiceUrl() + APPROVE_REQUEST_MOBILEPKI_URL;
            } else {
                url = authenticationUrl + APPROVE_REQUEST_MOBILEPKI_URL;
            }

            HttpPost httpPost = new HttpPost(url);
            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
            httpPost.setHeader(new BasicHeader("User-Agent", "Android-Http"));
            nameValuePair.add(new BasicNameValuePair("accountId", accountID));
            nameValuePair.add(new BasicNameValuePair("request", request));
            nameValuePair.add(new BasicNameValuePair("pubkey", getPublicServerKeyHash()));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair, HTTP.UTF_8));
            // Execute HTTP Post Request
            HttpResponse response = httpClient.execute(httpPost);
            if( response.getEntity().getContentLength() == 0 ) {
                Logger.log(Logger.ERROR, getClass(), "fn:wsApproveRequestMobilePKI :" + ErrorDetails.getErrorString(7005));
                throw new QuaveviaException(7005, ErrorDetails.getErrorString(7005));
            }
            java.io.InputStream is = response.getEntity().getContent();


            return inputStreamToString(is);

        } catch (IOException ex) {
            StackTraceLogger.logStackTrace(ex, new StringBuilder("fn:wsApproveRequestMobilePKI :"), Logger.ERROR, getClass());
            throw ex;
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, new StringBuilder("fn:wsApproveRequestMobilePKI :"), Logger.ERROR, getClass());
            throw ex;
        }
    }

    /**
     * Same base-URL choice and fields as the other approvals, sent to the QR code approval path;
     * no User-Agent header is set here, so the client's default one is sent.
     */
    protected String wsApproveRequestQr(String accountID, String request) throws Exception {

        try {
            String url = null;
            String authenticationUrl = Configuration.getInstance().getAuthenticationUrl();
            if (authenticationUrl == null) {
                url = Configuration.getInstance().getWebServiceUrl() + APPROVE_REQUEST_QR_URL;
            } else {
                url = authenticationUrl + APPROVE_REQUEST_QR_URL;
            }
            // The HttpPost is created after the base URL is chosen, so the URL can't be changed
            // for this request once built.
            HttpPost httpPost = new HttpPost(url);

            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
            nameValuePair.add(new BasicNameValuePair("accountId", accountID));
            nameValuePair.add(new BasicNameValuePair("request", request));
            nameValuePair.add(new BasicNameValuePair("pubkey", getPublicServerKeyHash()));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair, HTTP.UTF_8));
            // Execute HTTP Post Request
            HttpResponse response = httpClient.execute(httpPost);
            if( response.getEntity().getContentLength() == 0 ) {
                Logger.log(Logger.ERROR, getClass(), "fn:wsApproveRequestQr :" + ErrorDetails.getErrorString(7005));
                throw new QuaveviaException(7005, ErrorDetails.getErrorString(7005));
            }
            java.io.InputStream is = response.getEntity().getContent();


            return inputStreamToString(is);

        } catch (IOException ex) {
            StackTraceLogger.logStackTrace(ex, new StringBuilder("fn:wsApproveRequestQr :"), Logger.ERROR, getClass());
            throw ex;
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, new StringBuilder("fn:wsApproveRequestQr :"), Logger.ERROR, getClass());
            throw ex;
        }
    }

    /**
     * Identifies the device by an HID field instead of accountId and always posts to the web
     * service URL, never the authentication URL.
     */
    protected String wsBindDeviceAccountCrOtp(String HID, String request) throws Exception {

        try {
            String url = Configuration.getInstance().getWebServiceUrl() + BIND_DEVICE_ACCOUNT_CR_OTP_URL;
            HttpPost httpPost = new HttpPost(url);

            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
            // The field name is "HID" in upper case; the server sees it under exactly that name.
            nameValuePair.add(new BasicNameValuePair("HID", HID));
            nameValuePair.add(new BasicNameValuePair("request", request));
            nameValuePair.add(new BasicNameValuePair("pubkey", getPublicServerKeyHash()));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair, HTTP.UTF_8));
            // Execute HTTP Post Request

            HttpResponse response = httpClient.execute(httpPost);
            if( response.getEntity().getContentLength() == 0 ) {
                Logger.log(Logger.ERROR, getClass(), "fn:wsBindDeviceAccountCrOtp :" + ErrorDetails.getErrorString(7005));
                throw new QuaveviaException(7005, ErrorDetails.getErrorString(7005));
            }
            java.io.InputStream is = response.getEntity().getContent();


            return inputStreamToString(is);

        } catch (IOException ex) {
            StackTraceLogger.logStackTrace(ex, new StringBuilder("fn:wsBindDeviceAccountCrOtp :"), Logger.ERROR, getClass());
            throw ex;
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, new StringBuilder("fn:wsBindDeviceAccountCrOtp :"), Logger.ERROR, getClass());
            throw ex;
        }
    }

    /**
     * Posts accountId, request and pubkey to the success endpoint of the CR OTP binding, the
     * account-keyed counterpart of the HID-keyed wsBindDeviceAccountCrOtp.
     */
    protected String wsBindDeviceAccountCrOtpSuccess(String accountID, String request) throws Exception {

        try {
            String url = Configuration.getInstance().getWebServiceUrl() + BIND_DEVICE_ACCOUNT_CR_OTP_SUCCESS_URL;
            HttpPost httpPost = new HttpPost(url);

            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
            nameValuePair.add(new BasicNameValuePair("accountId", accountID));
            nameValuePair.add(new BasicNameValuePair("request", request));
            nameValuePair.add(new BasicNameValuePair("pubkey", getPublicServerKeyHash()));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair, HTTP.UTF_8));
            // Execute HTTP Post Request
            HttpResponse response = httpClient.execute(httpPost);
            if( response.getEntity().getContentLength() == 0 ) {
                Logger.log(Logger.ERROR, getClass(), "fn:wsBindDeviceAccountCrOtpSuccess :" + ErrorDetails.getErrorString(7005));
                throw new QuaveviaException(7005, ErrorDetails.getErrorString(7005));
            }
            java.io.InputStream is = response.getEntity().getContent();


            return inputStreamToString(is);

        } catch (IOException ex) {
            StackTraceLogger.logStackTrace(ex, new StringBuilder("fn:wsBindDeviceAccountCrOtpSuccess :"), Logger.ERROR, getClass());
            throw ex;
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, new StringBuilder("fn:wsBindDeviceAccountCrOtpSuccess :"), Logger.ERROR, getClass());
            throw ex;
        }
    }

    /**
     * Posts HID, request and pubkey to the plain device-account binding path and returns the body;
     * its account-keyed success counterpart is wsBindDeviceWithAccountSuccess.
     */
    protected String wsBindDeviceWithAccount(String HID, String request) throws Exception {

        try {
            String url = Configuration.getInstance().getWebServiceUrl() + BIND_DEVICE_ACCOUNT_URL;
            HttpPost httpPost = new HttpPost(url);

            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
            nameValuePair.add(new BasicNameValuePair("HID", HID));
            nameValuePair.add(new BasicNameValuePair("request", request));
            nameValuePair.add(new BasicNameValuePair("pubkey", getPublicServerKeyHash()));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair, HTTP.UTF_8));
            // Execute HTTP Post Request
            HttpResponse response = httpClient.execute(httpPost);
            if( response.getEntity().getContentLength() == 0 ) {
                Logger.log(Logger.ERROR, getClass(), "fn:wsBindDeviceWithAccount :" + ErrorDetails.getErrorString(7005));
                throw new QuaveviaException(7005, ErrorDetails.getErrorString(7005));
            }
            java.io.InputStream is = response.getEntity().getContent();
            // The body is returned as soon as it is read, with no check of the HTTP status code,
            // so an error page with a non-zero length is returned like any other reply.
            return inputStreamToString(is);

        } catch (IOException ex) {
            StackTraceLogger.logStackTrace(ex, new StringBuilder("fn:wsBindDeviceWithAccount :"), Logger.ERROR, getClass());
            throw ex;
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, new StringBuilder("fn:wsBindDeviceWithAccount :"), Logger.ERROR, getClass());
            throw ex;
        }
    }

    /**
     * Posts accountId, request and pubkey to the binding success path and returns the body as
     * read.
     */
    protected String wsBindDeviceWithAccountSuccess(String accountID, String request) throws Exception {

        try {
            String url = Configuration.getInstance().getWebServiceUrl() + BIND_DEVICE_ACCOUNT_SUCCESS_URL;
            HttpPost httpPost = new HttpPost(url);

            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
            nameValuePair.add(new BasicNameValuePair("accountId", accountID));
            nameValuePair.add(new BasicNameValuePair("request", request));
            nameValuePair.add(new BasicNameValuePair("pubkey", getPublicServerKeyHash()));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair, HTTP.UTF_8));
            // Execute HTTP Post Request
            HttpResponse response = httpClient.execute(httpPost);
            if( response.getEntity().getContentLength() == 0 ) {
                Logger.log(Logger.ERROR, getClass(), "fn:wsBindDeviceWithAccountSuccess :" + ErrorDetails.getErrorString(7005));
                throw new QuaveviaException(7005, ErrorDetails.getErrorString(7005));
            }
            java.io.InputStream is = response.getEntity().getContent();


            return inputStreamToString(is);

        } catch (IOException ex) {
            StackTraceLogger.logStackTrace(ex, new StringBuilder("fn:wsBindDeviceWithAccountSuccess :"), Logger.ERROR, getClass());
            throw ex;
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, new StringBuilder("fn:wsBindDeviceWithAccountSuccess :"), Logger.ERROR, getClass());
            throw ex;
        }
    }

    /**
     * Posts accountId, request and pubkey to the path that generates an offline CR OTP challenge
     * and returns the body.
     */
    protected String wsGenerateChallengeOfflineOtp(String accountID, String request) throws Exception {

        try {
            String url = Configuration.getInstance().getWebServiceUrl() + GENERATE_CHALLENGE_OFFLINE_OTP_URL;
            HttpPost httpPost = new HttpPost(url);

            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
            nameValuePair.add(new BasicNameValuePair("accountId", accountID));
            nameValuePair.add(new BasicNameValuePair("request", request));
            nameValuePair.add(new BasicNameValuePair("pubkey", getPublicServerKeyHash()));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair, HTTP.UTF_8));
            // Execute HTTP Post Request
            HttpResponse response = httpClient.execute(httpPost);
            if( response.getEntity().getContentLength() == 0 ) {
                Logger.log(Logger.ERROR, getClass(), "fn:wsGenerateChallengeOfflineOtp :" + ErrorDetails.getErrorString(7005));
                throw new QuaveviaException(7005, ErrorDetails.getErrorString(7005));
            }
            java.io.InputStream is = response.getEntity().getContent();

            return inputStreamToString(is);

        } catch (IOException ex) {
            StackTraceLogger.logStackTrace(ex, new StringBuilder("fn:wsGenerateChallengeOfflineOtp :"), Logger.ERROR, getClass());
            throw ex;
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, new StringBuilder("fn:wsGenerateChallengeOfflineOtp :"), Logger.ERROR, getClass());
            throw ex;
        }
    }

    /**
     * Posts accountId, request and pubkey to the get-account path; the identifier parameter is
     * spelled accountId here but fills the same accountId field as the other methods.
     */
    protected String wsGetAccount(String accountId, String request) throws Exception {
        try {
            String url = Configuration.getInstance().getWebServiceUrl() + GET_ACCOUNT_URL;
            HttpPost httpPost = new HttpPost(url);

            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
            nameValuePair.add(new BasicNameValuePair("accountId", accountId));
            nameValuePair.add(new BasicNameValuePair("request", request));
            nameValuePair.add(new BasicNameValuePair("pubkey", getPublicServerKeyHash()));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair, HTTP.UTF_8));
            // Execute HTTP Post Request
            HttpResponse response = httpClient.execute(httpPost);
            if( response.getEntity().getContentLength() == 0 ) {
                Logger.log(Logger.ERROR, getClass(), "fn:wsGetAccount :" + ErrorDetails.getErrorString(7005));
                throw new QuaveviaException(7005, ErrorDetails.getErrorString(7005));
            }
            java.io.InputStream is = response.getEntity().getContent();

            return inputStreamToString(is);

        } catch (IOException ex) {
            StackTraceLogger.logStackTrace(ex, new StringBuilder("fn:wsGetAccount :"), Logger.ERROR, getClass());
            throw ex;
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, new StringBuilder("fn:wsGetAccount :"), Logger.ERROR, getClass());
            throw ex;
        }
    }

    /**
     * Posts accountId, request and pubkey to the get offline CR OTP path and returns the body.
     */
    protected String wsGetOfflineCrOtp(String accountID, String request) throws Exception {

        try {
            String url = Configuration.getInstance().getWebServiceUrl() + GET_OFFLINE_CR_OTP_URL;
            HttpPost httpPost = new HttpPost(url);

            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
            nameValuePair.add(new BasicNameValuePair("accountId", accountID));
            nameValuePair.add(new BasicNameValuePair("request", request));
            nameValuePair.add(new BasicNameValuePair("pubkey", getPublicServerKeyHash()));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair, HTTP.UTF_8));
            // Execute HTTP Post Request
            HttpResponse response = httpClient.execute(httpPost);
            if( response.getEntity().getContentLength() == 0 ) {
                Logger.log(Logger.ERROR, getClass(), "fn:wsGetOfflineCrOtp :" + ErrorDetails.getErrorString(7005));
                throw new QuaveviaException(7005, ErrorDetails.getErrorString(7005));
            }
            java.io.InputStream is = response.getEntity().getContent();


            return inputStreamToString(is);

        } catch (IOException ex) {
            StackTraceLogger.logStackTrace(ex, new StringBuilder("fn:wsGetOfflineCrOtp :"), Logger.ERROR, getClass());
            throw ex;
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, new StringBuilder("fn:wsGetOfflineCrOtp :"), Logger.ERROR, getClass());
            throw ex;
        }
    }

    /**
     * Posts accountId, request and pubkey to the offline CR OTP status path and returns the body.
     */
    protected String wsGetOfflineCrOtpStatus(String accountID, String request) throws Exception {

        try {
            String url = Configuration.getInstance().getWebServiceUrl() + GET_OFFLINE_CR_OTP_STATUS_URL;
            HttpPost httpPost = new HttpPost(url);

            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
            nameValuePair.add(new BasicNameValuePair("accountId", accountID));
            nameValuePair.add(new BasicNameValuePair("request", request));
            nameValuePair.add(new BasicNameValuePair("pubkey", getPublicServerKeyHash()));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair, HTTP.UTF_8));
            // Execute HTTP Post Request
            HttpResponse response = httpClient.execute(httpPost);
            if( response.getEntity().getContentLength() == 0 ) {
                Logger.log(Logger.ERROR, getClass(), "fn:wsGetOfflineCrOtpStatus :" + ErrorDetails.getErrorString(7005));
                throw new QuaveviaException(7005, ErrorDetails.getErrorString(7005));
            }
            java.io.InputStream is = response.getEntity().getContent();


            return inputStreamToString(is);

        } catch (IOException ex) {
            StackTraceLogger.logStackTrace(ex, new StringBuilder("fn:wsGetOfflineCrOtpStatus :"), Logger.ERROR, getClass());
            throw ex;
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, new StringBuilder("fn:wsGetOfflineCrOtpStatus :"), Logger.ERROR, getClass());
            throw ex;
        }
    }

    /**
     * Posts to the same path with the same three fields as wsGetPendingRequests; only the tag in
     * its log entries differs.
     */
    protected String wsGetPendingRequest(String accountID, String request) throws Exception {

        try {
            String url = Configuration.getInstance().getWebServiceUrl() + GET_PENDING_REQUEST_URL;
            HttpPost httpPost = new HttpPost(url);

            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
            nameValuePair.add(new BasicNameValuePair("accountId", accountID));
            nameValuePair.add(new BasicNameValuePair("request", request));
            nameValuePair.add(new BasicNameValuePair("pubkey", getPublicServerKeyHash()));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair, HTTP.UTF_8));
            // Execute HTTP Post Request
            HttpResponse response = httpClient.execute(httpPost);
            if( response.getEntity().getContentLength() == 0 ) {
                Logger.log(Logger.ERROR, getClass(), "fn:wsGetPendingRequest :" + ErrorDetails.getErrorString(7005));
                throw new QuaveviaException(7005, ErrorDetails.getErrorString(7005));
            }
            java.io.InputStream is = response.getEntity().getContent();


            return inputStreamToString(is);

        } catch (IOException ex) {
            StackTraceLogger.logStackTrace(ex, new StringBuilder("fn:wsGetPendingRequest :"), Logger.ERROR, getClass());
            throw ex;
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, new StringBuilder("fn:wsGetPendingRequest :"), Logger.ERROR, getClass());
            throw ex;
        }
    }

    /**
     * Posts accountId, request and pubkey to the pending-requests path and returns the body
     * without interpreting it.
     */
    protected String wsGetPendingRequests(String accountID, String request) throws Exception {

        try {
            String url = Configuration.getInstance().getWebServiceUrl() + GET_PENDING_REQUEST_URL;
            HttpPost httpPost = new HttpPost(url);

            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
            nameValuePair.add(new BasicNameValuePair("accountId", accountID));
            nameValuePair.add(new BasicNameValuePair("request", request));
            nameValuePair.add(new BasicNameValuePair("pubkey", getPublicServerKeyHash()));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair, HTTP.UTF_8));

            // Execute HTTP Post Request
            HttpResponse response = httpClient.execute(httpPost);
            if( response.getEntity().getContentLength() == 0 ) {
                Logger.log(Logger.ERROR, getClass(), "fn:wsGetPendingRequests :" + ErrorDetails.getErrorString(7005));
                throw new QuaveviaException(7005, ErrorDetails.getErrorString(7005));
            }
            java.io.InputStream is = response.getEntity().getContent();


            return inputStreamToString(is);

        } catch (IOException ex) {
            StackTraceLogger.logStackTrace(ex, new StringBuilder("fn:wsGetPendingRequests :"), Logger.ERROR, getClass());
            throw ex;
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, new StringBuilder("fn:wsGetPendingRequests :"), Logger.ERROR, getClass());
            throw ex;
        }
    }

    /**
     * Posts accountId, request and pubkey to the get-request path and returns the body.
     */
    protected String wsGetRequest(String accountID, String request) throws Exception {

        try {
            String url = Configuration.getInstance().getWebServiceUrl() + GET_REQUEST_URL;
            HttpPost httpPost = new HttpPost(url);

            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
            nameValuePair.add(new BasicNameValuePair("accountId", accountID));
            nameValuePair.add(new BasicNameValuePair("request", request));
            nameValuePair.add(new BasicNameValuePair("pubkey", getPublicServerKeyHash()));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair, HTTP.UTF_8));
            // Execute HTTP Post Request
            HttpResponse response = httpClient.execute(httpPost);
            if( response.getEntity().getContentLength() == 0 ) {
                Logger.log(Logger.ERROR, getClass(), "fn:wsGetRequest :" + ErrorDetails.getErrorString(7005));
                throw new QuaveviaException(7005, ErrorDetails.getErrorString(7005));
            }
            java.io.InputStream is = response.getEntity().getContent();


            return inputStreamToString(is);

        } catch (IOException ex) {
            StackTraceLogger.logStackTrace(ex, new StringBuilder("fn:wsGetRequest :"), Logger.ERROR, getClass());
            throw ex;
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, new StringBuilder("fn:wsGetRequest :"), Logger.ERROR, getClass());
            throw ex;
        }
    }

    /**
     * Takes no arguments and sends only the pubkey field, filled from the signing-key hash alone
     * rather than the combined encryption and signing pair.
     */
    protected String wsGetServerTime() throws Exception {

        try {
            String url = Configuration.getInstance().getWebServiceUrl() + GET_SERVER_TIME_URL;
            HttpPost httpPost = new HttpPost(url);

            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
            // Only the signing key hash is needed here, so this call works even when the
            // encryption key is not yet configured.
            nameValuePair.add(new BasicNameValuePair("pubkey", getOnlyPublicServerSignKeyHash()));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair, HTTP.UTF_8));
            // Execute HTTP Post Request
            HttpResponse response = httpClient.execute(httpPost);
            if( response.getEntity().getContentLength() == 0 ) {
                Logger.log(Logger.ERROR, getClass(), "fn:wsGetServerTime :" + ErrorDetails.getErrorString(7005));
                throw new QuaveviaException(7005, ErrorDetails.getErrorString(7005));
            }
            java.io.InputStream is = response.getEntity().getContent();


            return inputStreamToString(is);

        } catch (IOException ex) {
            StackTraceLogger.logStackTrace(ex, new StringBuilder("fn:wsGetServerTime :"), Logger.ERROR, getClass());
            throw ex;
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, new StringBuilder("fn:wsGetServerTime :"), Logger.ERROR, getClass());
            throw ex;
        }
    }

    /**
     * Sends the request string and the signing-key-only pubkey, with no account or device
     * identifier, to the online provisioning path.
     */
    protected String wsOnlineProvisionRequest(String request) throws Exception {

        try {
            String url = Configuration.getInstance().getWebServiceUrl() + ONLINE_PROVISIONING_URL;
            HttpPost httpPost = new HttpPost(url);

            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
            nameValuePair.add(new BasicNameValuePair("request", request));
            nameValuePair.add(new BasicNameValuePair("pubkey", getOnlyPublicServerSignKeyHash()));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair, HTTP.UTF_8));
            // Execute HTTP Post Request
            HttpResponse response = httpClient.execute(httpPost);
            if( response.getEntity().getContentLength() == 0 ) {
                Logger.log(Logger.ERROR, getClass(), "fn:wsOnlineProvisionRequest :" + ErrorDetails.getErrorString(7005));
                throw new QuaveviaException(7005, ErrorDetails.getErrorString(7005));
            }
            java.io.InputStream is = response.getEntity().getContent();

            return inputStreamToString(is);

        } catch (IOException ex) {
            StackTraceLogger.logStackTrace(ex, new StringBuilder("fn:wsOnlineProvisionRequest :"), Logger.ERROR, getClass());
            throw ex;
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, new StringBuilder("fn:wsOnlineProvisionRequest :"), Logger.ERROR, getClass());
            throw ex;
        }
    }

    /**
     * Always posts to the web service URL, even when an authentication URL is configured for the
     * approvals. The accountID argument is sent under the lower-case field name "hid", not
     * "accountId" or "HID".
     */
    protected String wsRejectRequest(String accountID, String request) throws Exception {

        try {
            String url = Configuration.getInstance().getWebServiceUrl() + REJECT_REQUEST_URL;
            HttpPost httpPost = new HttpPost(url);

            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
            nameValuePair.add(new BasicNameValuePair("hid", accountID));
            nameValuePair.add(new BasicNameValuePair("request", request));
            nameValuePair.add(new BasicNameValuePair("pubkey", getPublicServerKeyHash()));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair, HTTP.UTF_8));
            // Execute HTTP Post Request
            HttpResponse response = httpClient.execute(httpPost);
            if( response.getEntity().getContentLength() == 0 ) {
                Logger.log(Logger.ERROR, getClass(), "fn:wsRejectRequest :" + ErrorDetails.getErrorString(7005));
                throw new QuaveviaException(7005, ErrorDetails.getErrorString(7005));
            }
            java.io.InputStream is = response.getEntity().getContent();


            return inputStreamToString(is);

        } catch (IOException ex) {
            StackTraceLogger.logStackTrace(ex, new StringBuilder("fn:wsRejectRequest :"), Logger.ERROR, getClass());
            throw ex;
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, new StringBuilder("fn:wsRejectRequest :"), Logger.ERROR, getClass());
            throw ex;
        }
    }

    /**
     * Sends only the request string and the combined key-hash pair to the set-device-key path,
     * with no account or device identifier field.
     */
    protected String wsSetDeviceKey(String request) throws Exception {

        try {
            String url = Configuration.getInstance().getWebServiceUrl() + SET_DEVICE_KEY_URL;
            HttpPost httpPost = new HttpPost(url);

            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
            nameValuePair.add(new BasicNameValuePair("request", request));
            nameValuePair.add(new BasicNameValuePair("pubkey", getPublicServerKeyHash()));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair, HTTP.UTF_8));
            // Execute HTTP Post Request
            HttpResponse response = httpClient.execute(httpPost);
            if( response.getEntity().getContentLength() == 0 ) {
                Logger.log(Logger.ERROR, getClass(), "fn:wsSetDeviceKey :" + ErrorDetails.getErrorString(7005));
                throw new QuaveviaException(7005, ErrorDetails.getErrorString(7005));
            }
            java.io.InputStream is = response.getEntity().getContent();


            return inputStreamToString(is);

        } catch (IOException ex) {
            StackTraceLogger.logStackTrace(ex, new StringBuilder("fn:wsSetDeviceKey :"), Logger.ERROR, getClass());
            throw ex;
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, new StringBuilder("fn:wsSetDeviceKey :"), Logger.ERROR, getClass());
            throw ex;
        }
    }

    /**
     * Posts accountId, request and pubkey to the offline CR OTP sync path and returns the body.
     */
    protected String wsSyncOfflineCrOtp(String accountID, String request) throws Exception {

        try {
            String url = Configuration.getInstance().getWebServiceUrl() + SYNC_OFFLINE_CR_OTP_URL;
            HttpPost httpPost = new HttpPost(url);

            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
            nameValuePair.add(new BasicNameValuePair("accountId", accountID));
            nameValuePair.add(new BasicNameValuePair("request", request));
            nameValuePair.add(new BasicNameValuePair("pubkey", getPublicServerKeyHash()));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair, HTTP.UTF_8));
            // Execute HTTP Post Request
            HttpResponse response = httpClient.execute(httpPost);
            if( response.getEntity().getContentLength() == 0 ) {
                Logger.log(Logger.ERROR, getClass(), "fn:wsSyncOfflineCrOtp :" + ErrorDetails.getErrorString(7005));
                throw new QuaveviaException(7005, ErrorDetails.getErrorString(7005));
            }
            java.io.InputStream is = response.getEntity().getContent();


            return inputStreamToString(is);

        } catch (IOException ex) {
            StackTraceLogger.logStackTrace(ex, new StringBuilder("fn:wsSyncOfflineCrOtp :"), Logger.ERROR, getClass());
            throw ex;
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, new StringBuilder("fn:wsSyncOfflineCrOtp :"), Logger.ERROR, getClass());
            throw ex;
        }
    }

    /**
     * Posts HID, request and pubkey to the update-device-token path; like the binding calls it is
     * keyed by HID rather than accountId.
     */
    protected String wsUpdateDeviceToken(String hid, String request) throws Exception {

        try {
            String url = Configuration.getInstance().getWebServiceUrl() + UPDATE_DEVICE_TOKEN_URL;
            HttpPost httpPost = new HttpPost(url);

            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
            nameValuePair.add(new BasicNameValuePair("HID", hid));
            nameValuePair.add(new BasicNameValuePair("request", request));
            nameValuePair.add(new BasicNameValuePair("pubkey", getPublicServerKeyHash()));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair, HTTP.UTF_8));
            // Execute HTTP Post Request
            HttpResponse response = httpClient.execute(httpPost);
            if( response.getEntity().getContentLength() == 0 ) {
                Logger.log(Logger.ERROR, getClass(), "fn:wsUpdateDeviceToken :" + ErrorDetails.getErrorString(7005));
                throw new QuaveviaException(7005, ErrorDetails.getErrorString(7005));
            }
            java.io.InputStream is = response.getEntity().getContent();

            return inputStreamToString(is);

        } catch (IOException ex) {
            StackTraceLogger.logStackTrace(ex, new StringBuilder("fn:wsUpdateDeviceToken :"), Logger.ERROR, getClass());
            throw ex;
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, new StringBuilder("fn:wsUpdateDeviceToken :"), Logger.ERROR, getClass());
            throw ex;
        }
    }

    /**
     * Posts HID, request and pubkey to the user certificate path held in
     * BIND_DEVICE_ACCOUNT_CERTIFICATE and returns the body.
     */
    protected String wsUploadUserCER(String hid, String request) throws Exception {
        try {
            String url = Configuration.getInstance().getWebServiceUrl() + BIND_DEVICE_ACCOUNT_CERTIFICATE;
            HttpPost httpPost = new HttpPost(url);

            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
            nameValuePair.add(new BasicNameValuePair("HID", hid));
            nameValuePair.add(new BasicNameValuePair("request", request));
            nameValuePair.add(new BasicNameValuePair("pubkey", getPublicServerKeyHash()));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair, HTTP.UTF_8));
            // Execute HTTP Post Request

            HttpResponse response = httpClient.execute(httpPost);
            // As in every ws* method, an empty reply is logged and raised as QuaveviaException
            // 7005 inside the try, then reported again by the generic catch before it reaches the
            // caller.
            if( response.getEntity().getContentLength() == 0 ) {
                Logger.log(Logger.ERROR, getClass(), "fn:wsBindDeviceAccountCrOtp :" + ErrorDetails.getErrorString(7005));
                throw new QuaveviaException(7005, ErrorDetails.getErrorString(7005));
            }
            java.io.InputStream is = response.getEntity().getContent();


            return inputStreamToString(is);

        } catch (IOException ex) {
            StackTraceLogger.logStackTrace(ex, new StringBuilder("fn:wsBindDeviceAccountCrOtp :"), Logger.ERROR, getClass());
            throw ex;
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, new StringBuilder("fn:wsBindDeviceAccountCrOtp :"), Logger.ERROR, getClass());
            throw ex;
        }
    }
}

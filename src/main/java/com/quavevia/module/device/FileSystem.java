/*
 * Saves the app's accounts, device data, configuration and device-authentication state as one
 * encrypted, integrity-checked file, and rebuilds them from it. On save, createXmlString turns the
 * objects into an XML string, a digest is taken of that XML plus a fixed suffix, and the XML is
 * AES-CBC encrypted under a key derived from a device serial. The file is a 4-byte length header,
 * then the Base64 ciphertext, then the Base64 digest. On load, the header splits the file, the
 * ciphertext is decrypted, the digest is recomputed and compared, and parseXml turns the XML back
 * into a CompleteEntity. Each public method except deleteAccountFile stores its Context in the
 * context field first, because createXmlString and loadDefaultConfig read that field rather than a
 * parameter.
 */
package com.quavevia.module.device;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.util.Xml;

import com.quavevia.module.R;
import com.quavevia.module.account.Account;
import com.quavevia.module.account.AccountInfo;
import com.quavevia.module.common.AuthenticationType;
import com.quavevia.module.common.CompleteEntity;
import com.quavevia.module.common.Configuration;
import com.quavevia.module.common.Utils;
import com.quavevia.module.exception.QuaveviaException;
import com.quavevia.module.log.Logger;
import com.quavevia.module.otp.OtpInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Key derivation is not defined in this class: every save and load calls the inherited
 * generateConfigKey. The overload pairs differ only in whether the serial it receives is
 * Build.SERIAL or a string supplied by the caller.
 */
public final class FileSystem extends NativeFunc{
    /**
     * Written at the start of each public method except deleteAccountFile, and kept between calls
     * on the same instance. createXmlString reads it for the default retry count and
     * loadDefaultConfig for its resources. loadDefaultConfig throws QuaveviaException if it is
     * still null.
     */
    private Context context = null;
    
    /** start tag element */
    private static final String TAG_CONFIG = "configuration";
    /**
     * These element names are both written by createXmlString and matched by parseXml, so renaming
     * one changes the file format. Elements with the old name in files that already exist would
     * then be ignored on load.
     */
    private static final String TAG_APP = "application";
    private static final String TAG_COMPANY = "company";
    private static final String TAG_USER = "user";
    private static final String TAG_ACC = "accounts";
    
    /** application */
    private static final String TAG_WS = "wsaddress";
    private static final String TAG_REGID = "registrationid";
    private static final String TAG_DEV_CLI_ENC_KEY = "deviceclientenckey";
    private static final String TAG_DEV_CLI_SIGN_KEY = "deviceclientsignkey";
    private static final String TAG_CIPHER_ENC_KEY = "cipheraccclientenckey";
    private static final String TAG_CIPHER_SIGN_KEY = "cipheraccclientsignkey";
    
    /** user */
    private static final String TAG_ACCID = "accountid";
    private static final String TAG_USERNAME = "username";
    private static final String TAG_DISPLAYNAME = "displayname";
    private static final String TAG_FIRST_NAME = "firstname";
    private static final String TAG_LAST_NAME = "lastname";
    private static final String TAG_COMPANY_COUNTRY = "companycountry";
    private static final String TAG_CIPHER_OTP_SEED = "cipherotpseed";
    private static final String TAG_CIPHER_OTP_ALGO = "cipherotpalgo";
    private static final String TAG_SERIAL_NUMBER = "otpserialnumber";
    private static final String TAG_OTP_ISOFFLINE = "userotpisoffline";

    /** approval url */
    private static final String TAG_APPROVAL_URL = "approvaladdress";
    
    /** auth */
    private static final String TAG_AUTHENTICATION_TYPE = "authenticationtype";
    private static final String TAG_TRY_LIMIT = "trylimit";
    private static final String TAG_TRY_LEFT = "tryleft";
    private static final String TAG_DEVICE_PASSWORD = "devicepassword";

    /**
     * Unlike the other names, this one is mixed case. parseXml compares names with
     * equalsIgnoreCase, so it still matches, but the element is written with exactly this
     * spelling.
     */
    private static final String TAG_INTEGRATION_KEY = "integrationKey";
    private static final String TAG_AUTHENTICATION_INFO = "authenticationinfo";
    private static final String TAG_AUTHENTICATION_URL = "authenticationaddress";

    /**
     * Does nothing. The context field stays null until a public method supplies one.
     */
    public FileSystem() {
    }

    ////////////////////////////////////////////////////////////////////////////
    // private methods
    ////////////////////////////////////////////////////////////////////////////
    /**
     * generate XML file string
     * 
     * @param accounts
     *        A list of Accounts
     * @param deviceinfo
     *        device data
     * @param configuration
     *        configurations data
     * @param deviceAuth
     *        device authentication data
     * @return The XML string of the config file
     * @throws Exception
     */
    private String createXmlString(List<Account> accounts, DeviceInfo deviceinfo, Configuration configuration, DeviceAuthentication deviceAuth) throws Exception {
        // The serializer writes into an in-memory StringWriter, so the whole document comes back
        // as one String that the callers hash and encrypt as a unit.
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            // Indentation changes the exact text and so the digest. Because the digest is computed
            // over this same string and later recomputed over the decrypted copy of it, the
            // formatting only has to match within one save and load pair.
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.setOutput(writer);
            // The UTF-8 declared here matches the xml.getBytes("UTF-8") that the save methods use
            // before hashing and encrypting.
            serializer.startDocument("UTF-8", true);
            //
            serializer.startTag("", TAG_CONFIG);
            //
            serializer.startTag("", TAG_APP);

            // Each element is emitted even when its value is null, which gives an empty element.
            // On load, nextText returns "" for it, and for the four configuration values an empty
            // text leaves the existing configuration field unchanged.
            serializer.startTag("", TAG_WS);
            if(configuration != null && configuration.getWebServiceUrl() != null) {
                serializer.text(configuration.getWebServiceUrl());
            }
            serializer.endTag("", TAG_WS);
            // approval url
            serializer.startTag("", TAG_APPROVAL_URL);
            if(configuration != null && configuration.getApprovalUrl() != null) {
                serializer.text(configuration.getApprovalUrl());
            }
            serializer.endTag("", TAG_APPROVAL_URL);
            // integration Key
            serializer.startTag("", TAG_INTEGRATION_KEY);
            if(configuration != null && configuration.getIntegrationKey() != null) {
                serializer.text(configuration.getIntegrationKey());
            }
            serializer.endTag("", TAG_INTEGRATION_KEY);
            // otp authentication URL
            serializer.startTag("", TAG_AUTHENTICATION_URL);
            if(configuration != null && configuration.getAuthenticationUrl() != null) {
                serializer.text(configuration.getAuthenticationUrl());
            }
            serializer.endTag("", TAG_AUTHENTICATION_URL);

            // Device fields are written without an emptiness check and read back as they stand, so
            // a null value here comes back from parseXml as "" rather than null.
            serializer.startTag("", TAG_REGID);
            if(deviceinfo != null && deviceinfo.getRegistrationId() != null) {
                serializer.text(deviceinfo.getRegistrationId());
            }
            serializer.endTag("", TAG_REGID);
            // device client enc key
            serializer.startTag("", TAG_DEV_CLI_ENC_KEY);
            if(deviceinfo != null && deviceinfo.getCipherEncKey() != null) {
                serializer.text(deviceinfo.getCipherEncKey());
            }
            serializer.endTag("", TAG_DEV_CLI_ENC_KEY);
            // device client sign key
            serializer.startTag("", TAG_DEV_CLI_SIGN_KEY);
            if(deviceinfo != null && deviceinfo.getCipherSignKey() != null) {
                serializer.text(deviceinfo.getCipherSignKey());
            }
            serializer.endTag("", TAG_DEV_CLI_SIGN_KEY);

            // auth type
            serializer.startTag("", TAG_AUTHENTICATION_TYPE);
            // Stored as the number from AuthenticationType.getValue(). This element comes before
            // the password and try-count elements, so on load the FINGERPRINT or PIN subclass is
            // created before those elements would otherwise force a PinAuthentication.
            if(deviceAuth != null && deviceAuth.getAuthenticationType() != null) {
                serializer.text(String.valueOf(deviceAuth.getAuthenticationType().getValue()));
            }
            serializer.endTag("", TAG_AUTHENTICATION_TYPE);
            // device password
            serializer.startTag("", TAG_DEVICE_PASSWORD);
            // The element is left empty for both a null and an empty keyInfo. The same test picks
            // the try-count branch further down.
            if(deviceAuth != null && deviceAuth.getKeyInfo() != null && !deviceAuth.getKeyInfo().equals("")) {
                serializer.text(deviceAuth.getKeyInfo());
            }
            serializer.endTag("", TAG_DEVICE_PASSWORD);
            // authentication info
            serializer.startTag("", TAG_AUTHENTICATION_INFO);
            // The else branch writes "", which gives the same empty element as writing no text.
            if(deviceAuth != null && deviceAuth.getAuthenticationInfo() != null && !deviceAuth.getAuthenticationInfo().equals("")) {
                serializer.text(deviceAuth.getAuthenticationInfo());
            } else {
                serializer.text("");
            }
            serializer.endTag("", TAG_AUTHENTICATION_INFO);

            // try limit
            Integer maxTry = null;
            Integer triesLeft = null;
            // With no stored device password, both counts reset to the default_max_retries_time
            // resource, so a new or cleared password starts with the full number of tries. For
            // example, a resource value of 5 and keyInfo "" give trylimit 5 and tryleft 5.
            // Otherwise the object's own counts are kept.
            if (deviceAuth == null || deviceAuth.getKeyInfo() == null || deviceAuth.getKeyInfo().equals("")) {
                // Reads this.context, so the public caller must have set the field before this
                // point.
                maxTry = context.getResources().getInteger(R.integer.default_max_retries_time);
                triesLeft = context.getResources().getInteger(R.integer.default_max_retries_time);
            } else {
                maxTry = deviceAuth.getTryLimit();
                triesLeft = deviceAuth.getRemainingTry();
            }
            serializer.startTag("", TAG_TRY_LIMIT);
            serializer.text(Integer.toString(maxTry.intValue()));
            serializer.endTag("", TAG_TRY_LIMIT);
            // tries left
            serializer.startTag("", TAG_TRY_LEFT);
            serializer.text(Integer.toString(triesLeft.intValue()));
            serializer.endTag("", TAG_TRY_LEFT);

            //app
            serializer.endTag("", TAG_APP);
            // user
            if(accounts != null && accounts.size() > 0) {
                serializer.startTag("", TAG_ACC);
                for(int i = 0; i < accounts.size(); i++) {
                    Account account = accounts.get(i);

                    // Null entries are skipped, so there can be fewer user elements than
                    // accounts.size().
                    if (account == null)
                        continue;

                    serializer.startTag("", TAG_USER);

                    // account id
                    serializer.startTag("", TAG_ACCID);
                    // Every AccountInfo field gets its own element, left empty when the info or
                    // the value is missing. The element order here does not matter to parseXml,
                    // which matches each element by name.
                    if(account.getAccountInfo() != null && account.getAccountInfo().getId() != null) {
                        serializer.text(account.getAccountInfo().getId());
                    }
                    serializer.endTag("", TAG_ACCID);
                    // username
                    serializer.startTag("", TAG_USERNAME);
                    if(account.getAccountInfo() != null && account.getAccountInfo().getUsername() != null) {
                        serializer.text(account.getAccountInfo().getUsername());
                    }
                    serializer.endTag("", TAG_USERNAME);
                    // display name
                    serializer.startTag("", TAG_DISPLAYNAME);
                    if(account.getAccountInfo() != null && account.getAccountInfo().getDisplayName() != null) {
                        serializer.text(account.getAccountInfo().getDisplayName());
                    }
                    serializer.endTag("", TAG_DISPLAYNAME);
                    // first name
                    serializer.startTag("", TAG_FIRST_NAME);
                    if(account.getAccountInfo() != null && account.getAccountInfo().getFirstName() != null) {
                        serializer.text(account.getAccountInfo().getFirstName());
                    }
                    serializer.endTag("", TAG_FIRST_NAME);
                    // last name
                    serializer.startTag("", TAG_LAST_NAME);
                    if(account.getAccountInfo() != null && account.getAccountInfo().getLastName() != null) {
                        serializer.text(account.getAccountInfo().getLastName());
                    }
                    serializer.endTag("", TAG_LAST_NAME);
                    // company name
                    serializer.startTag("", TAG_COMPANY);
                    if(account.getAccountInfo() != null && account.getAccountInfo().getCompanyName() != null) {
                        serializer.text(account.getAccountInfo().getCompanyName());
                    }
                    serializer.endTag("", TAG_COMPANY);
                    // company country
                    serializer.startTag("", TAG_COMPANY_COUNTRY);
                    if(account.getAccountInfo() != null && account.getAccountInfo().getCompanyCountry() != null) {
                        serializer.text(account.getAccountInfo().getCompanyCountry());
                    }
                    serializer.endTag("", TAG_COMPANY_COUNTRY);
                    // enc key
                    serializer.startTag("", TAG_CIPHER_ENC_KEY);
                    if(account.getAccountInfo() != null && account.getAccountInfo().getCipherEncKey() != null) {
                        serializer.text(account.getAccountInfo().getCipherEncKey());
                    }
                    serializer.endTag("", TAG_CIPHER_ENC_KEY);
                    // sign key
                    serializer.startTag("", TAG_CIPHER_SIGN_KEY);
                    if(account.getAccountInfo() != null && account.getAccountInfo().getCipherSignKey() != null) {
                        serializer.text(account.getAccountInfo().getCipherSignKey());
                    }
                    serializer.endTag("", TAG_CIPHER_SIGN_KEY);
                    // otp algo
                    serializer.startTag("", TAG_CIPHER_OTP_ALGO);
                    // OTP algo format: timeGap|signAlgo|csvAlgo|crAlgo
                    StringBuilder algoSb = new StringBuilder();
                    // Each part is appended only when it is non-null, and only the first three add
                    // a separator. A full set, with time gap 30 and algorithms A, B and C, gives
                    // "30|A|B|C". If only the last algorithm is null, the result is "30|A|B|". If
                    // the middle one is null, the result is "30|A|C". With no OtpInfo, the text is
                    // "".
                    if (account.getOtpInfo() != null && account.getOtpInfo().getOtpTimeGap() != null) {
                        algoSb.append(account.getOtpInfo().getOtpTimeGap());
                        algoSb.append("|");
                    }
                    if (account.getOtpInfo() != null && account.getOtpInfo().getOtpSignAlgo() != null) {
                        algoSb.append(account.getOtpInfo().getOtpSignAlgo());
                        algoSb.append("|");
                    }
                    if (account.getOtpInfo() != null && account.getOtpInfo().getOtpCsvAlgo() != null) {
                        algoSb.append(account.getOtpInfo().getOtpCsvAlgo());
                        algoSb.append("|");
                    }
                    if (account.getOtpInfo() != null && account.getOtpInfo().getOtpCrAlgo() != null) {
                        algoSb.append(account.getOtpInfo().getOtpCrAlgo());
                    }
                    serializer.text(algoSb.toString());
                    serializer.endTag("", TAG_CIPHER_OTP_ALGO);
                    // otp seed
                    serializer.startTag("", TAG_CIPHER_OTP_SEED);
                    if(account.getOtpInfo() != null && account.getOtpInfo().getCipherOtpSeed() != null) {
                        serializer.text(account.getOtpInfo().getCipherOtpSeed());
                    }
                    serializer.endTag("", TAG_CIPHER_OTP_SEED);

                    // offline flag
                    serializer.startTag("", TAG_OTP_ISOFFLINE);
                    // Written only when an OtpInfo exists, but the value comes from
                    // AccountInfo.isOffline(). parseXml compares exactly with "TRUE", so the
                    // upper-case literals must stay as they are.
                    if(account.getOtpInfo() != null) {
                        serializer.text(account.getAccountInfo().isOffline()?"TRUE":"FALSE");
                    }
                    serializer.endTag("", TAG_OTP_ISOFFLINE);

                    // The serial number is written as is and read back verbatim, with no emptiness
                    // filter.
                    serializer.startTag("", TAG_SERIAL_NUMBER);
                    if(account.getOtpInfo() != null && account.getOtpInfo().getOtpSerialNumber() != null) {
                        serializer.text(account.getOtpInfo().getOtpSerialNumber());
                    }
                    serializer.endTag("", TAG_SERIAL_NUMBER);

                    serializer.endTag("", TAG_USER);
                }
                serializer.endTag("", TAG_ACC);
            }
                
            // The root element closes after the accounts element, so in the document the user
            // elements come after the application end tag.
            serializer.endTag("", TAG_CONFIG);
            serializer.endDocument();
            
            return writer.toString();
            
        } catch(IllegalArgumentException e) {
            Logger.log(Logger.ERROR, this.getClass(), "fn:createXmlString " + Utils.getStackTrace(e));
            e.printStackTrace();
            throw new Exception("Unable to generate config file", e);
        } catch(IllegalStateException e) {
            Logger.log(Logger.ERROR, this.getClass(), "fn:createXmlString " + Utils.getStackTrace(e));
            e.printStackTrace();
            throw new Exception("Unable to generate config file", e);
        } catch(IOException e) {
            Logger.log(Logger.ERROR, this.getClass(), "fn:createXmlString " + Utils.getStackTrace(e));
            e.printStackTrace();
            throw new Exception("Unable to generate config file", e);
        }

    }

    /**
     * load default configuration data
     * 
     * @return configuration data
     * @throws QuaveviaException
     */
    private Configuration loadDefaultConfig() throws QuaveviaException {
        // Works on the object returned by Configuration.getInstance(). It overwrites that object's
        // URLs, server public keys and timeout with resource defaults. Fields not set here, such
        // as the integration key, keep whatever value they already had.
        Configuration configuration = Configuration.getInstance();
        
        // Checks the field, not a parameter, so it relies on the calling public method having
        // stored the context first.
        if(this.context == null) {
            throw new QuaveviaException("Context cannot be null");
        } else {
            configuration.setWebServiceUrl(this.context.getResources().getString(R.string.default_web_service_url));
            configuration.setApprovalUrl(this.context.getResources().getString(R.string.default_soft_cert_url));
            configuration.setAuthenticationUrl(this.context.getResources().getString(R.string.default_auth_url));
            configuration.setServerSignPublicKey(this.context.getResources().getString(R.string.default_server_verify_public_key));
            configuration.setServerEncPublicKey(this.context.getResources().getString(R.string.default_server_enc_public_key));
            configuration.setTimeout(this.context.getResources().getInteger(R.integer.default_request_timeout));
        }
        
        return configuration;
    }
    /**
     * parse xml file and set to CompleteEntity
     * 
     * @param data
     *        The data of the xml file
     * @param context
     *        Context
     * @return parsedCompleteEntity
     * @throws Exception
     */
    private CompleteEntity parseXml(byte[] data, Context context) throws Exception {
        // localConfig is the getInstance() object and is changed in place as elements are read.
        // File values replace its fields only when they are non-empty. localDevice and
        // localAccounts are new on each call.
        Configuration localConfig = Configuration.getInstance();
        DeviceInfo localDevice = new DeviceInfo();
        List<Account> localAccounts = new ArrayList<Account>();
        // Set only when the application end tag is reached. A document without one makes this
        // method, and therefore getAccountsFromFile, return null.
        CompleteEntity ce = null;
        
        try {
            if(context == null) {
                throw new QuaveviaException("Context cannot be null");
            }
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance(); 
            factory.setNamespaceAware(true); 
            XmlPullParser xpp = factory.newPullParser();
            // A null encoding lets the parser take the encoding from the XML declaration.
            xpp.setInput(new ByteArrayInputStream(data), null); 
            // After setInput the parser is on START_DOCUMENT. This next() moves it to the root
            // start tag, which becomes the loop's first event.
            xpp.next();
            int eventType = xpp.getEventType(); 
            
            // acc, accInfo and otpInfo are created at each user start tag, and acc is cleared at
            // the user end tag. User-level elements outside a user element are therefore skipped
            // by the acc != null checks.
            Account acc = null;
            AccountInfo accInfo = null;
            OtpInfo otpInfo = null;
            // Created lazily by whichever authentication element is read first, so it stays null
            // only when the file has none of them.
            DeviceAuthentication deviceAuth = null;

            while (eventType != XmlPullParser.END_DOCUMENT) { 
                String name = null; 
                switch (eventType){ 
                    case XmlPullParser.START_DOCUMENT: 
                        break; 
                    case XmlPullParser.START_TAG: 
                        name = xpp.getName(); 
                        // application
                        if(name.equalsIgnoreCase(TAG_WS)) {
                            String wsUrl = xpp.nextText();
                            // An empty value keeps what the configuration object already held,
                            // whether that is a default or an earlier value.
                            if(wsUrl != null && !wsUrl.equals("")){
                                localConfig.setWebServiceUrl(wsUrl);
                            }
                        } else if(name.equalsIgnoreCase(TAG_APPROVAL_URL)) {
                            String approval = xpp.nextText();
                            if(approval != null && !approval.equals("")){
                                localConfig.setApprovalUrl(approval);
                            }
                        } else if(name.equalsIgnoreCase(TAG_INTEGRATION_KEY)) {
                            String integrationKey = xpp.nextText();
                            if(integrationKey != null && !integrationKey.equals("")){
                                localConfig.setIntegrationKey(integrationKey);
                            }
                        } else if(name.equalsIgnoreCase(TAG_AUTHENTICATION_URL)) {
                            String authentication = xpp.nextText();
                            if(authentication != null && !authentication.equals("")){
                                localConfig.setAuthenticationUrl(authentication);
                            }
                        } else if(name.equalsIgnoreCase(TAG_REGID)) {
                            // The registration id and both device keys are taken without a check,
                            // so empty elements become "".
                            localDevice.setRegistrationId(xpp.nextText());
                        } else if(name.equalsIgnoreCase(TAG_DEV_CLI_ENC_KEY)) {
                            localDevice.setCipherEncKey(xpp.nextText());
                        } else if(name.equalsIgnoreCase(TAG_DEV_CLI_SIGN_KEY)) {
                            localDevice.setCipherSignKey(xpp.nextText());
                        } else if(name.equalsIgnoreCase(TAG_AUTHENTICATION_TYPE)) {
                            String temp = xpp.nextText();
                            // Only the first type element counts, and only the FINGERPRINT and PIN
                            // values create an object. Any other number leaves deviceAuth null
                            // until a later element creates a PinAuthentication. Non-numeric text
                            // makes Integer.valueOf throw NumberFormatException, which the catch
                            // blocks here do not handle, so it goes to the caller.
                            if (deviceAuth == null && !temp.isEmpty()) {
                                Integer type = Integer.valueOf(temp);
                                if (type == AuthenticationType.FINGERPRINT.getValue())
                                    deviceAuth = new FingerprintAuthentication();
                                else if (type == AuthenticationType.PIN.getValue())
                                    deviceAuth = new PinAuthentication();
                            }
                        } else if (name.equalsIgnoreCase(TAG_TRY_LIMIT)) {
                            String temp = xpp.nextText();
                            // A missing or unrecognised type falls back to PinAuthentication, so
                            // the try counts and the password are still kept.
                            if (deviceAuth == null)
                                deviceAuth = new PinAuthentication();
                            try {
                                deviceAuth.setTryLimit(Integer.parseInt(temp));
                            } catch (NumberFormatException e) {
                                // An unreadable limit falls back to the default_max_retries_time
                                // resource, the same default createXmlString writes when no
                                // password is stored.
                                deviceAuth.setTryLimit(context.getResources().getInteger(R.integer.default_max_retries_time));
                            }
                        } else if (name.equalsIgnoreCase(TAG_TRY_LEFT)) {
                            String temp = xpp.nextText();
                            if (deviceAuth == null)
                                deviceAuth = new PinAuthentication();
                            try {
                                deviceAuth.setRemainingTry(Integer.parseInt(temp));
                            } catch (NumberFormatException e) {
                                // Unlike the limit, an unreadable remaining count becomes 0 rather
                                // than the default. For example, "abc" leaves no tries.
                                deviceAuth.setRemainingTry(0);
                            }
                        } else if (name.equalsIgnoreCase(TAG_DEVICE_PASSWORD)) {
                            String temp = xpp.nextText();
                            if (deviceAuth == null)
                                deviceAuth = new PinAuthentication();
                            // Stored even when it is "", which is what createXmlString writes when
                            // there is no password.
                            deviceAuth.setKeyInfo(temp);
                        } else if(name.equalsIgnoreCase(TAG_AUTHENTICATION_INFO)) {
                            String temp = xpp.nextText();
                            if (deviceAuth == null)
                                deviceAuth = new PinAuthentication();
                            // Both branches store the text, so an empty element gives an empty
                            // string, not null.
                            if (temp.isEmpty())
                                deviceAuth.setAuthenticationInfo("");
                            else
                                deviceAuth.setAuthenticationInfo(temp);
                        } else if(name.equalsIgnoreCase(TAG_USER)) {
                            // The new AccountInfo and OtpInfo are bound to the new Account here.
                            // The setters below fill these same objects through accInfo and
                            // otpInfo.
                            accInfo = new AccountInfo();
                            otpInfo = new OtpInfo();
                            acc = new Account(accInfo, otpInfo);
                        } else if(name.equalsIgnoreCase(TAG_ACCID)) {
                            if(acc != null) {
                                accInfo.setId(xpp.nextText());
                            }
                        } else if(name.equalsIgnoreCase(TAG_USERNAME)) {
                            if(acc != null) {
                                accInfo.setUsername(xpp.nextText());
                            }
                        } else if(name.equalsIgnoreCase(TAG_DISPLAYNAME)) {
                            if(acc != null) {
                                accInfo.setDisplayName(xpp.nextText());
                            }
                        } else if(name.equalsIgnoreCase(TAG_FIRST_NAME)) {
                            if(acc != null) {
                                accInfo.setFirstName(xpp.nextText());
                            }
                        } else if(name.equalsIgnoreCase(TAG_LAST_NAME)) {
                            if(acc != null) {
                                accInfo.setLastName(xpp.nextText());
                            }
                        } else if(name.equalsIgnoreCase(TAG_COMPANY)) {
                            if(acc != null) {
                                accInfo.setCompanyName(xpp.nextText());
                            }
                        } else if(name.equalsIgnoreCase(TAG_COMPANY_COUNTRY)) {
                            if(acc != null) {
                                accInfo.setCompanyCountry(xpp.nextText());
                            }
                        } else if(name.equalsIgnoreCase(TAG_CIPHER_ENC_KEY)) {
                            if(acc != null) {
                                accInfo.setCipherEncKey(xpp.nextText());
                            }
                        } else if(name.equalsIgnoreCase(TAG_CIPHER_SIGN_KEY)) {
                            if(acc != null) {
                                accInfo.setCipherSignKey(xpp.nextText());
                            }
                        } else if(name.equalsIgnoreCase(TAG_CIPHER_OTP_ALGO)) {
                                if(acc != null) {
                                    int timeGap = 0;
                                    String algoSet = xpp.nextText();
                                    // Pattern.quote is needed because split takes a regex, and a
                                    // bare "|" would match empty strings everywhere. The -1 limit
                                    // keeps trailing empty fields, so "30|A|B|" still gives four
                                    // parts. Only exactly four parts are applied: "30|A|C" has
                                    // three and leaves the OtpInfo algorithm fields untouched.
                                    String[] algoArr = algoSet.split(Pattern.quote("|"), -1);
                                    if (algoArr.length == 4) {
                                        try {
                                            // A non-numeric time gap is stored as 0, while the
                                            // three algorithm strings are still applied.
                                            timeGap = Integer.parseInt(algoArr[0]);
                                        } catch (NumberFormatException e) {
                                            timeGap = 0;
                                        }
                                        otpInfo.setOtpTimeGap(timeGap);
                                        otpInfo.setOtpSignAlgo(algoArr[1]);
                                        otpInfo.setOtpCsvAlgo(algoArr[2]);
                                        otpInfo.setOtpCrAlgo(algoArr[3]);
                                    }
                            }
                        } else if(name.equalsIgnoreCase(TAG_CIPHER_OTP_SEED)) {
                            if(acc != null) {
                                otpInfo.setCipherOtpSeed(xpp.nextText());
                            }
                        } else if(name.equalsIgnoreCase(TAG_OTP_ISOFFLINE)) {
                                    if(acc != null) {
                                        // Only the exact text "TRUE" sets the flag. "true",
                                        // "FALSE" and an empty element all give false.
                                        accInfo.setOffline(xpp.nextText().equals("TRUE"));
                        }
                            } else if(name.equalsIgnoreCase(TAG_SERIAL_NUMBER)) {
                                    if(acc != null) {
                                        otpInfo.setOtpSerialNumber(xpp.nextText());
                                    }
                        }
                        break; 
                    case XmlPullParser.END_TAG: 
                        name = xpp.getName(); 
                        // In files from createXmlString, no user has been read yet when the
                        // application end tag is reached, because the accounts element follows it.
                        // Users are appended to localAccounts after setAccounts has been called
                        // with that list.
                        if(name.equalsIgnoreCase(TAG_USER)) {
                            // add user
                            localAccounts.add(acc);
                            acc = null;
                        } else if(name.equalsIgnoreCase(TAG_APP)) {
                            ce = new CompleteEntity();
                            ce.setAccounts(localAccounts);
                            ce.setConfiguration(localConfig);
                            ce.setDeviceInfo(localDevice);
                            ce.setDeviceAuthentication(deviceAuth);
                        }
                        break; 
                } 
                eventType = xpp.next(); 
            }
        } catch(XmlPullParserException e) {
            // Parser and stream errors are logged and rethrown as a plain Exception with the cause
            // attached. Runtime exceptions from the branches above pass through without being
            // wrapped.
            Logger.log(Logger.ERROR, this.getClass(), "fn:parseXml " + Utils.getStackTrace(e));
            throw new Exception("Failed parse config file", e);
        } catch(IOException e) {
            Logger.log(Logger.ERROR, this.getClass(), "fn:parseXml " + Utils.getStackTrace(e));
            e.printStackTrace();
            throw new Exception("Failed parse config file", e);
        }
        return ce;
    }


    ////////////////////////////////////////////////////////////////////////////
    // public methods
    ////////////////////////////////////////////////////////////////////////////
    
    /**
     * Delete the account file
     * 
     * @param name
     */
    public final boolean deleteAccountFile(String name) {
        // Returns whatever Utils.deleteFile reports for the given name. Unlike the other public
        // methods, it does not touch the context field.
        return Utils.deleteFile(name);
    }

    /**
     * getAccountsFromFile
     * 
     * @param fileName
     *        The file name
     * @param context
     *        The context
     * @return The CompleteEntity e.g. accounts, config and deviceinfo
     * @throws Exception
     */
    public final CompleteEntity getAccountsFromFile(String fileName, Context context) throws Exception {
        CompleteEntity ce = null;
        byte[] key = null;
        
        // Must come before any helper that reads this.context. Here that is loadDefaultConfig on
        // the fallback paths.
        this.context = context;
        try {
            // Both checks throw inside the try block. The catch below replaces them, so the caller
            // sees only a QuaveviaException with the message "Crypto operation failed".
            if(context == null) {
                throw new QuaveviaException("Context cannot be null");
            } else if (Utils.isFileExist(context.getFilesDir().getPath() + "/" + fileName, false) == false) {
                throw new QuaveviaException("file doesn't exist");
            }
            // read file
            byte[] data = Utils.readFileFromContext(context, fileName);
            // A file shorter than the 4-byte header is not treated as an error. It yields an
            // entity that holds only the default configuration, with no accounts, device info or
            // authentication set.
            if(data == null || data.length < 4) {
                Log.w(FileSystem.class.toString(), "Invalid config file. " + (data == null ? "data = null" : String.format("Config file size = %d ", data.length)));
                ce = new CompleteEntity();
                ce.setConfiguration(this.loadDefaultConfig());
                return ce;
            } else {
                Log.d(FileSystem.class.toString(), "Config file size : " + data.length);
            }
            // get encrypted data size
            byte[] encDataSizeByte = new byte[4];
            System.arraycopy(data, 0, encDataSizeByte, 0, encDataSizeByte.length);
            int encDataSize = ByteBuffer.wrap(encDataSizeByte, 0, encDataSizeByte.length).getInt();
            int digestSize = data.length - encDataSize - 4;
            // A digest length of zero or less means the header claims at least as many bytes as
            // remain. That case also returns defaults instead of throwing.
            if(digestSize <= 0) {
                Log.w(FileSystem.class.toString(), "Invalid config file. Encrypted data size : " + encDataSize);
                ce = new CompleteEntity();
                ce.setConfiguration(this.loadDefaultConfig());
                return ce;
            }
            // get encrypted data
            byte[] encData = new byte[encDataSize];
            System.arraycopy(data, 4, encData, 0, encData.length);
            // Base64 text is ASCII, so decoding with the default charset gives back exactly the
            // characters that were written.
            String encodedData = new String(encData);
            // get digest
            byte[] digest = new byte[digestSize];
            System.arraycopy(data, 4 + encDataSize, digest, 0, digest.length);
            String encodedDigest = new String(digest);

            // The key comes from Build.SERIAL, like the six-argument save. A file saved with a
            // different serial through the seven-argument save reads back here only if that serial
            // equals Build.SERIAL.
            key = generateConfigKey(Build.SERIAL);
            if(key == null) {
                throw new QuaveviaException("Crypto operation failed");
            } else {
                // decrypt
                byte[] decrypted = CryptoUtil.aesCbcCrypto(Cipher.DECRYPT_MODE, 2, key, CryptoUtil.base64Decode(encodedData));
                // generate hash
                String hashStr = new String(decrypted) + "CONFIG_SALT_PLACEHOLDER";
                byte[] hash = CryptoUtil.hash(2, hashStr.getBytes("UTF-8"));
                String hashStrReCreated = CryptoUtil.base64Encode(hash);
                // validate hash
                if(!encodedDigest.equalsIgnoreCase(hashStrReCreated)) {
                    throw new QuaveviaException("Invalid configuration file");
                } else {
                    // get complete entity
                    ce = this.parseXml(decrypted, context);
                }
            }
        } catch(Exception e) {
            // Every failure ends here: a missing file, a bad size, decryption, a digest mismatch
            // or a parse error. Each becomes the same QuaveviaException without a cause, and the
            // original is only printed.
            e.printStackTrace();
            throw new QuaveviaException("Crypto operation failed");
        } finally {
            // The key bytes are zeroed after both success and failure, once generateConfigKey has
            // returned a buffer.
            if (key != null)
                Arrays.fill(key, (byte) 0x00);
        }
        return ce;
    }

    /**
     * saveAccountsToFile
     * 
     * @param acc
     *        The accounts
     * @param device
     *        The device data
     * @param config
     *        The configuration data
     * @param auth
     *        The device authentication data
     * @param name
     *        The file name
     * @param context
     *        The context
     * @return True if successful
     * @throws Exception
     */
    public final boolean saveAccountsToFile(List<Account> acc, DeviceInfo device, Configuration config, DeviceAuthentication auth, String name, Context context) throws Exception {
        byte[] fileData = null;
        byte[] key = null;
        byte[] digest = null;
        
        // Sets the field before createXmlString, which needs it for the default retry count.
        this.context = context;
        
        try {
            // Context and configuration are required. Accounts, device and auth may be null, and
            // then come out as empty elements or a missing accounts element.
            if(context == null) {
                throw new QuaveviaException("Context cannot be null");
            } else if (config == null) {
                throw new QuaveviaException("Configuration data cannot be null");
            }
            // create XML file
            String xml = createXmlString(acc, device, config, auth);

            // generate hash
            String hashStr = xml + "CONFIG_SALT_PLACEHOLDER";
            digest = CryptoUtil.hash(2, hashStr.getBytes("UTF-8"));
            if(digest == null) {
                throw new QuaveviaException("Crypto operation failed");
            } else {
                // Uses Build.SERIAL, so this save pairs with the two-argument getAccountsFromFile.
                key = generateConfigKey(Build.SERIAL);
                if(key == null) {
                    throw new QuaveviaException("Crypto operation failed");
                } else {
                    // encrypt
                    byte[] encData = CryptoUtil.aesCbcCrypto(Cipher.ENCRYPT_MODE, 2, key, xml.getBytes("UTF-8"));
                    // base64 encoding
                    String encodedData = CryptoUtil.base64Encode(encData);
                    String encodedDigest = CryptoUtil.base64Encode(digest);
                    // build byte
                    fileData = new byte[4 + encodedData.length() + encodedDigest.length()];
                    // put encrypted data size
                    System.arraycopy(ByteBuffer.allocate(4).putInt(encodedData.length()).array(), 0, fileData, 0, 4);
                    // put encrypted data
                    System.arraycopy(encodedData.getBytes("UTF-8"), 0, fileData, 4, encodedData.length());
                    // put digest
                    System.arraycopy(encodedDigest.getBytes("UTF-8"), 0, fileData, 4 + encodedData.length(), encodedDigest.length());
                    // The file is written with MODE_PRIVATE under the given name. A false result
                    // from Utils becomes a QuaveviaException.
                    if(!Utils.writeFileFromContext(context, name, Context.MODE_PRIVATE, fileData)) {
                        throw new QuaveviaException("Unable to write config file ");
                    }
                }
            }
        } catch(Exception e) {
            // Unlike the load methods, this rethrows the original exception unchanged, so callers
            // see the real cause.
            e.printStackTrace();
            throw e;
        } finally {
            // The key and the raw digest are both zeroed whether the save succeeded or threw.
            if (key != null)
                Arrays.fill(key, (byte) 0x00);
            if (digest != null)
                Arrays.fill(digest, (byte) 0x00);
        }
        // Reached only on success. Every failure is reported by an exception, never by false.
        return true;
    }

    /**
     * saveAccountsToFile
     *
     * @param acc
     *        The accounts
     * @param device
     *        The device data
     * @param config
     *        The configuration data
     * @param auth
     *        The device authentication data
     * @param name
     *        The file name
     * @param deviceSerial
     *        The device serial used to generate the key
     * @param context
     *        The context
     * @return True if successful
     * @throws Exception
     */
    public final boolean saveAccountsToFile(List<Account> acc, DeviceInfo device, Configuration config, DeviceAuthentication auth, String name, String deviceSerial, Context context) throws Exception {
        byte[] fileData = null;
        byte[] key = null;
        byte[] digest = null;

        // The same setup as the six-argument save. The only difference in this overload is the
        // source of the key serial.
        this.context = context;

        try {
            if(context == null) {
                throw new QuaveviaException("Context cannot be null");
            } else if (config == null) {
                // Checked before any XML is built, so a null configuration never produces a file.
                throw new QuaveviaException("Configuration data cannot be null");
            }
            // create XML file
            String xml = createXmlString(acc, device, config, auth);

            // generate hash
            String hashStr = xml + "CONFIG_SALT_PLACEHOLDER";
            // Same digest input as the other save: the XML followed by the fixed suffix, encoded
            // as UTF-8.
            digest = CryptoUtil.hash(2, hashStr.getBytes("UTF-8"));
            if(digest == null) {
                throw new QuaveviaException("Crypto operation failed");
            } else {
                // The key comes from the caller's serial instead of Build.SERIAL. The file must be
                // read with the three-argument getAccountsFromFile and the same serial, or the
                // digest check or decryption fails.
                key = generateConfigKey(deviceSerial);
                if(key == null) {
                    throw new QuaveviaException("Crypto operation failed");
                } else {
                    // encrypt
                    byte[] encData = CryptoUtil.aesCbcCrypto(Cipher.ENCRYPT_MODE, 2, key, xml.getBytes("UTF-8"));
                    // base64 encoding
                    String encodedData = CryptoUtil.base64Encode(encData);
                    String encodedDigest = CryptoUtil.base64Encode(digest);
                    // build byte
                    fileData = new byte[4 + encodedData.length() + encodedDigest.length()];
                    // put encrypted data size
                    System.arraycopy(ByteBuffer.allocate(4).putInt(encodedData.length()).array(), 0, fileData, 0, 4);
                    // put encrypted data
                    System.arraycopy(encodedData.getBytes("UTF-8"), 0, fileData, 4, encodedData.length());
                    // put digest
                    System.arraycopy(encodedDigest.getBytes("UTF-8"), 0, fileData, 4 + encodedData.length(), encodedDigest.length());
                    if(!Utils.writeFileFromContext(context, name, Context.MODE_PRIVATE, fileData)) {
                        throw new QuaveviaException("Unable to write config file ");
                    }
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
            // Passes the original exception on unchanged after printing it.
            throw e;
        } finally {
            if (key != null)
                Arrays.fill(key, (byte) 0x00);
            if (digest != null)
                Arrays.fill(digest, (byte) 0x00);
        }
        // Only the success path returns. Failures always throw.
        return true;
    }

    /**
     * getAccountsFromFile
     *
     * @param fileName
     *        The file name
     * @param deviceSerial
     *        The device serial used to generate the key
     * @param context
     *        The context
     * @return CompleteEntity
     * @throws Exception
     */
    public final CompleteEntity getAccountsFromFile(String fileName, String deviceSerial, Context context) throws Exception {
        CompleteEntity completeEntity = null;
        byte[] key = null;

        // Sets the field so that loadDefaultConfig can use it on the fallback paths below.
        this.context = context;
        try {
            if(context == null) {
                throw new QuaveviaException("Context cannot be null");
            } else if (Utils.isFileExist(context.getFilesDir().getPath() + "/" + fileName, false) == false) {
                throw new QuaveviaException("file doesn't exist");
            }
            // read file
            byte[] data = Utils.readFileFromContext(context, fileName);
            // Too short for the length header: returns only the default configuration and does not
            // throw.
            if(data == null || data.length < 4) {
                Log.w(FileSystem.class.toString(), "Invalid config file. " + (data == null ? "data = null" : String.format("Config file size = %d ", data.length)));
                completeEntity = new CompleteEntity();
                completeEntity.setConfiguration(this.loadDefaultConfig());
                return completeEntity;
            } else {
                Log.d(FileSystem.class.toString(), "Config file size : " + data.length);
            }
            // get encrypted data size
            byte[] encDataSizeByte = new byte[4];
            System.arraycopy(data, 0, encDataSizeByte, 0, encDataSizeByte.length);
            // The length is read big-endian from the first four bytes, matching the save methods'
            // putInt.
            int encDataSize = ByteBuffer.wrap(encDataSizeByte, 0, encDataSizeByte.length).getInt();
            int digestSize = data.length - encDataSize - 4;
            // When the claimed ciphertext length leaves no room for a digest, the defaults are
            // returned instead of an error.
            if(digestSize <= 0) {
                Log.w(FileSystem.class.toString(), "Invalid config file. Encrypted data size : " + encDataSize);
                completeEntity = new CompleteEntity();
                completeEntity.setConfiguration(this.loadDefaultConfig());
                return completeEntity;
            }
            // get encrypted data
            byte[] encData = new byte[encDataSize];
            System.arraycopy(data, 4, encData, 0, encData.length);
            String encodedData = new String(encData);
            // get digest
            byte[] digest = new byte[digestSize];
            System.arraycopy(data, 4 + encDataSize, digest, 0, digest.length);
            String encodedDigest = new String(digest);

            // Uses the caller's serial, so this load pairs with the seven-argument save given the
            // same string.
            key = generateConfigKey(deviceSerial);
            if(key == null) {
                throw new QuaveviaException("Crypto operation failed");
            } else {
                // decrypt
                byte[] decrypted = CryptoUtil.aesCbcCrypto(Cipher.DECRYPT_MODE, 2, key, CryptoUtil.base64Decode(encodedData));
                // generate hash
                String hashStr = new String(decrypted) + "CONFIG_SALT_PLACEHOLDER";
                byte[] hash = CryptoUtil.hash(2, hashStr.getBytes("UTF-8"));
                String hashStrReCreated = CryptoUtil.base64Encode(hash);
                // validate hash
                if(!encodedDigest.equalsIgnoreCase(hashStrReCreated)) {
                    throw new QuaveviaException("Invalid configuration file");
                } else {
                    // get complete entity
                    completeEntity = this.parseXml(decrypted, context);
                }
            }
        } catch(Exception e) {
            // Any failure, including the digest mismatch thrown just above, is replaced by a
            // QuaveviaException with the message "Crypto operation failed".
            e.printStackTrace();
            throw new QuaveviaException("Crypto operation failed");
        } finally {
            // Zeroes the derived key once it exists, whatever the outcome.
            if (key != null)
                Arrays.fill(key, (byte) 0x00);
        }
        // Returns null when the decrypted XML has no application end tag. Otherwise it returns the
        // entity that parseXml built.
        return completeEntity;
    }
}

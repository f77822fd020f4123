/*
 * Provisions a session and then binds device and account keys to it with a remote server. Each
 * method checks the Configuration singleton and, except the two provisioning methods, fetches a
 * kek from DeviceAuthentication. It builds a '|'-delimited payload, encrypts and signs it through
 * CryptoUtil, sends it with a WebService call inherited from the parent, and checks the reply
 * before returning. Data flows from onlineProvisioning, whose SessionInfo (account id and session
 * key) feeds bind and bindComplete; the AccountInfo and OtpInfo they produce feed the status
 * updates, getAccountInfo and uploadUserCSR. Every method that fetches a kek zeroes it in a
 * finally block, and failures inside the try blocks are logged and rethrown as QuaveviaException
 * with a numeric code.
 */
package com.quavevia.module.account;

import android.util.Log;

import com.quavevia.module.common.BindInfo;
import com.quavevia.module.common.CommonService;
import com.quavevia.module.common.Configuration;
import com.quavevia.module.common.ErrorDetails;
import com.quavevia.module.common.Utils;
import com.quavevia.module.device.CryptoUtil;
import com.quavevia.module.device.DeviceAuthentication;
import com.quavevia.module.device.DeviceInfo;
import com.quavevia.module.exception.QuaveviaException;
import com.quavevia.module.log.Logger;
import com.quavevia.module.otp.OtpInfo;
import com.quavevia.module.otp.OtpOperation;
import com.quavevia.module.webservice.WebService;

import java.io.IOException;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

/**
 * Service layer for account provisioning and binding.
 */

public class AccountService extends WebService {
    /**
     * Android log tag used only by the three updateBindStatus variants for Log.e, next to their
     * Logger calls.
     */
    private static String QUAVEVIA = "quavevia";
    /**
     * Curve name passed to CryptoUtil.generateEcdhKeyPair for every account and device encryption
     * pair made in this class.
     */
    private static final String ENCRYPTION_KEY_CURVE = "P-521";
    /**
     * Bit size passed to CryptoUtil.generateEcdsaKeyPair for every signing pair; 521 is the bit
     * size of the P-521 curve named above.
     */
    private static final int SIGNING_KEY_SIZE = 521;
    private static String TAG = "AccountService";

    /**
     * Generates new account key pairs, sends the account details to the server for binding
     * and verifies the integrity of the server response.
     */
    public final AccountInfo bind(final SessionInfo SessionInfo,
                                  final String AccountName,
                                  final String AccountFirstName,
                                  final String AccountLastName,
                                  final String AccountCompanyName,
                                  final String accountId,
                                  final DeviceInfo deviceInfo,
                                  final DeviceAuthentication deviceAuthenticator)
            throws QuaveviaException {
        // Delegates with isUseFusionPassword false, so the kek comes from the no-argument
        // getKek().
        return bind(SessionInfo, AccountName, AccountFirstName, AccountLastName, AccountCompanyName, accountId, false, deviceInfo, deviceAuthenticator);
    }

    /**
     * Returns an AccountInfo holding the session's account id and the two new account key pairs
     * encrypted under the kek; only their public halves leave the device. The outer message is
     * signed with the device signing key and ECDH-encrypted between the device encryption key and
     * the server public key, so deviceInfo must already hold device keys. The reply is accepted
     * only after it decrypts and passes an HMAC check keyed with accountId.
     */
    public final AccountInfo bind(final SessionInfo SessionInfo,
                                  final String AccountName,
                                  final String AccountFirstName,
                                  final String AccountLastName,
                                  final String AccountCompanyName,
                                  final String accountId,
                                  Boolean isUseFusionPassword,
                                  DeviceInfo deviceInfo,
                                  final DeviceAuthentication deviceAuthenticator)
            throws QuaveviaException {
        // Declared outside the try so the finally block can zero it whichever step fails; it stays
        // null when a check throws before getKek runs.
        byte[] kek = null;
        try {
            // This check throws a QuaveviaException with code 10008 directly, so it passes through
            // the first catch unchanged, unlike the plain Exceptions below that all become 20016.
            if (Configuration.getInstance().isValid() != true) {
                throw new QuaveviaException(10008, "Invalid configuration settings");
            }
            // The device keys sign and encrypt the outer message further down, so a DeviceInfo
            // without them is rejected here, ending as 20016 through the generic catch.
            if (!deviceInfo.hasDeviceKey()) {
                throw new Exception("No device key");
            }
            // Both parts are needed: the account id becomes the AccountInfo id and the session key
            // encrypts the inner payload. A null session, null or empty id, or null key ends as
            // 20016.
            if (SessionInfo == null || SessionInfo.getAccountId() == null || SessionInfo.getAccountId().isEmpty() || SessionInfo.getSessionKey() == null) {
                throw new Exception("Session Info is null");
            }
            final byte[] sessionKey = SessionInfo.getSessionKey();
            final String uAccountId = SessionInfo.getAccountId();
            // With isUseFusionPassword set, the kek is fetched with accountId; otherwise with
            // getKek(). A null Boolean here unboxes to a NullPointerException, which the generic
            // catch turns into 20016.
            if (isUseFusionPassword) {
                kek = deviceAuthenticator.getKek(accountId);
            } else {
                kek = deviceAuthenticator.getKek();
            }
            // New signing and encryption pairs are generated on every call; a null pair or a
            // missing public or private half aborts with 20016 before anything is sent.
            KeyPair accountSignKeyPair = CryptoUtil.generateEcdsaKeyPair(SIGNING_KEY_SIZE);
            KeyPair accountEncKeyPair = CryptoUtil.generateEcdhKeyPair(ENCRYPTION_KEY_CURVE);
            if (accountSignKeyPair == null || accountSignKeyPair.getPrivate() == null || accountSignKeyPair.getPublic() == null) {
                throw new Exception("Failed generate keypair");
            }
            if (accountEncKeyPair == null || accountEncKeyPair.getPrivate() == null || accountEncKeyPair.getPublic() == null) {
                throw new Exception("Failed generate keypair");
            }
            AccountInfo accountInfo = new AccountInfo();
            // Only the kek-encrypted forms of the pairs are kept in accountInfo; the plain KeyPair
            // objects are used below just for their public encodings.
            accountInfo.setCipherEncKey(CryptoUtil.encryptKeyPair(accountEncKeyPair, kek));
            accountInfo.setCipherSignKey(CryptoUtil.encryptKeyPair(accountSignKeyPair, kek));
            accountInfo.setId(uAccountId);
            // start encrypt payload to send to server
            StringBuilder payload = new StringBuilder();
            // Inner payload of seven '|'-separated fields: name, encryption public key, signing
            // public key (both base64 of getEncoded()), accountId, first name, last name, company.
            // A null argument is appended by StringBuilder as the text "null", and a '|' inside
            // any value would shift the fields the server reads.
            payload.append(AccountName);
            payload.append("|");
            payload.append(CryptoUtil.base64Encode(accountEncKeyPair.getPublic().getEncoded()));
            payload.append("|");
            payload.append(CryptoUtil.base64Encode(accountSignKeyPair.getPublic().getEncoded()));
            payload.append("|");
            payload.append(accountId);
            payload.append("|");
            payload.append(AccountFirstName);
            payload.append("|");
            payload.append(AccountLastName);
            payload.append("|");
            payload.append(AccountCompanyName);
            // AES-CBC encryption under the session key; getBytes() without a charset uses the
            // platform default.
            byte[] ccApi = CryptoUtil.aesCbcCrypto(Cipher.ENCRYPT_MODE, 2, sessionKey, payload.toString().getBytes());
            // The builder is reused: cleared and refilled with 'accountId|base64(ciphertext)',
            // which is exactly the text the device key signs next.
            payload.delete(0, payload.length());
            payload.append(accountInfo.getId());
            payload.append("|");
            payload.append(CryptoUtil.base64Encode(ccApi));
            // signWithKey receives the device signing key in its kek-encrypted form together with
            // the kek.
            byte[] signXAcc = CryptoUtil.signWithKey(kek, payload.toString().getBytes(), deviceInfo.getCipherSignKey());

            // The signature is appended to the same builder inside this call, giving
            // 'id|cipher|signature'. That string is ECDH-encrypted with the server public key from
            // Configuration and the device encryption key, then base64-encoded for the web call.
            String strcc = CryptoUtil.base64Encode(CryptoUtil.ecdhEncryptData(kek, payload.append("|").append(CryptoUtil.base64Encode(signXAcc)).toString().getBytes(), Configuration.getInstance().getServerEncPublicKey(), deviceInfo.getCipherEncKey()));

            // The request is keyed by the caller's accountId argument, while the AccountInfo id
            // comes from the session.
            String serverResponse = super.wsBindDeviceWithAccount(accountId, strcc);
            // Limit -1 keeps trailing empty fields, so 'a|b||' yields four fields and counts
            // toward the length check.
            String[] responseData = serverResponse.split(Pattern.quote("|"), -1);
            // Exactly four fields are required; field 0 is read as the result code and field 2 as
            // the encrypted data, and fields 1 and 3 are not read here.
            if (responseData.length != 4) {
                throw new QuaveviaException(20018, "Invalid server response. Server response size is : " + String.valueOf(responseData.length));
            }
            // decrypt response from server
            byte[] data = CryptoUtil.ecdhDecryptData(kek, CryptoUtil.base64Decode(responseData[2]), Configuration.getInstance().getServerEncPublicKey(), accountInfo.getCipherEncKey());
            // The server encrypted the data to the account encryption key sent in this request, so
            // decryption uses accountInfo's key, not the device one. The plaintext is
            // 'message|hexHmac'; with fewer than two fields the indexing below throws
            // ArrayIndexOutOfBoundsException, reported as 20016.
            final String[] messageContent = new String(data).split(Pattern.quote("|"), -1);
            // HMAC-SHA256 keyed with the UTF-8 bytes of accountId over field 0; the comparison
            // ignores case, so upper- or lower-case hex from the server both match.
            byte[] hmacServer = CryptoUtil.hmac("HmacSHA256", accountId.getBytes("UTF-8"), messageContent[0].toString().getBytes("UTF-8"));
            if (Utils.byte2Hex(hmacServer).equalsIgnoreCase(messageContent[1]) != true) {
                throw new QuaveviaException(20018, "Invalid data integrity");
            }
            // The code is read only after decryption and the integrity check succeed, so a server
            // error code surfaces only for a reply that passed both. A non-numeric field 0 throws
            // NumberFormatException and becomes 20016.
            int errorCode = Integer.parseInt(responseData[0]);
            if (errorCode != 1) {
                Logger.log(Logger.ERROR, getClass(), "fn:bind errorCode:" + errorCode);
                throw new QuaveviaException(errorCode, "Server response with error code : " + String.valueOf(errorCode));
            }

            return accountInfo;
        } catch (QuaveviaException e) {
            // Codes already set, such as 10008, 20018 or a server code, are rethrown unchanged.
            e.printStackTrace();
            Logger.log(Logger.ERROR, getClass(), "fn:bind " + Utils.getStackTrace(e));
            throw e;
        } catch (java.io.IOException e) {
            // I/O failures, which include UnsupportedEncodingException from getBytes("UTF-8"), map
            // to 20026.
            Logger.log(Logger.ERROR, getClass(), "fn:bind " + Utils.getStackTrace(e));
            e.printStackTrace();
            throw new QuaveviaException(20026, e.getMessage());
        } catch (Exception e) {
            // Every other failure, including the plain Exceptions thrown by the checks above, maps
            // to 20016 with the original message.
            e.printStackTrace();
            Logger.log(Logger.ERROR, getClass(), "fn:bind " + Utils.getStackTrace(e));
            throw new QuaveviaException(20016, e.getMessage());
        } finally {
            // Runs on success and failure alike; the encrypted key copies inside accountInfo are
            // not affected by the zeroing.
            if (kek != null) {
                Arrays.fill(kek, (byte) 0);
            }
        }
    }

    public final Boolean updateBindStatus(final SessionInfo SessionInfo,
                                          final String AccountName,
                                          final AccountInfo accountInfo,
                                          final DeviceAuthentication deviceAuthenticator)
            throws QuaveviaException{
        // Delegates with isUseFusionPassword false, so the kek comes from getKek().
        return updateBindStatus(SessionInfo, AccountName, false, accountInfo, deviceAuthenticator);
    }

    /**
     * Reports a successful bind for accountInfo: the account id is AES-encrypted under the session
     * key, signed with the account signing key, then ECDH-encrypted with the account encryption
     * key. The reply must have code 1, exactly four fields and an HMAC keyed with AccountName. The
     * method returns true or throws; it never returns false.
     */
    public final Boolean updateBindStatus(final SessionInfo SessionInfo,
                                          final String AccountName,
                                          Boolean isUseFusionPassword,
                                          final AccountInfo accountInfo,
                                          final DeviceAuthentication deviceAuthenticator)
            throws QuaveviaException {

        // the session key is wiped together with the KEK once it has been read
        byte[] sessionKeyTemp = null;
        byte[] kek = null;
        try {
            if (Configuration.getInstance().isValid() != true) {
                throw new Exception("Invalid configuration settings");
            }
            // The account keys both sign the request and decrypt the reply, so an AccountInfo
            // without them is refused, ending as 20017 through the generic catch.
            if (!accountInfo.hasKey()) {
                throw new Exception("This account doesn''t have key");
            }
            // An empty id stops with code 1000, which passes through unchanged; the id is both the
            // encrypted plaintext and the key of the web call.
            if (accountInfo.getId() == null || accountInfo.getId().equals("")) {
                throw new QuaveviaException(1000, "Account Id can't empty");
            }
            if (SessionInfo == null || SessionInfo.getAccountId() == null || SessionInfo.getAccountId().isEmpty() || SessionInfo.getSessionKey() == null) {
                throw new Exception("Session Info is null");
            }
            final byte[] sessionKey = SessionInfo.getSessionKey();
            // Kept in a variable the finally block can reach, so whatever array getSessionKey
            // returned is filled with zeros when the call ends.
            sessionKeyTemp = sessionKey;
            // A null integration key leaves its field out of the message entirely, not as an empty
            // field.
            final String integrationKey = Configuration.getInstance().getIntegrationKey();
            if (isUseFusionPassword) {
                // With isUseFusionPassword set the kek is fetched with AccountName, where bind
                // used accountId for the same choice.
                kek = deviceAuthenticator.getKek(AccountName);
            } else {
                kek = deviceAuthenticator.getKek();
            }
            StringBuilder dataX = new StringBuilder();
            // Message is base64(AES(id)), then '|' and the account signature over that base64
            // text, then '|integrationKey' when one is configured; the signature never covers the
            // integration key.
            byte[] ccRegAcc = CryptoUtil.aesCbcCrypto(Cipher.ENCRYPT_MODE, 2, sessionKey, accountInfo.getId().getBytes());
            dataX.append(CryptoUtil.base64Encode(ccRegAcc));
            byte[] signXRegAcc = CryptoUtil.signWithKey(kek, dataX.toString().getBytes(), accountInfo.getCipherSignKey());
            dataX.append("|");
            dataX.append(CryptoUtil.base64Encode(signXRegAcc));
            if (integrationKey != null) {
                dataX.append("|");
                dataX.append(integrationKey);
            }
            // Outer layer: ECDH with the server public key and this account's encryption key, then
            // base64.
            String strcc = CryptoUtil.base64Encode(CryptoUtil.ecdhEncryptData(kek, dataX.toString().getBytes(), Configuration.getInstance().getServerEncPublicKey(), accountInfo.getCipherEncKey()));
            String serverResponse = super.wsBindDeviceWithAccountSuccess(accountInfo.getId(), strcc);

            String[] responseData = serverResponse.split(Pattern.quote("|"), -1);
            // Here the code is checked before the field count, so a failure reply with any number
            // of fields still reports the server's own code; only success replies must have
            // exactly four.
            int errorCode = Integer.parseInt(responseData[0]);
            if (errorCode != 1) {
                Logger.log(Logger.ERROR, getClass(), "fn:updateBindStatus errorCode:" + errorCode);
                throw new QuaveviaException(errorCode, "Server response with error code : " + String.valueOf(errorCode));
            }
            if (responseData.length != 4) {
                throw new QuaveviaException(20018, "Invalid server response. Server response size is : " + String.valueOf(responseData.length));
            }
            // decrypt response from server
            byte[] data = CryptoUtil.ecdhDecryptData(kek, CryptoUtil.base64Decode(responseData[2]), Configuration.getInstance().getServerEncPublicKey(), accountInfo.getCipherEncKey());
            // Decrypted text is 'message|hexHmac'; the HMAC below is keyed with AccountName's
            // UTF-8 bytes, not the account id.
            final String[] messageContent = new String(data).split(Pattern.quote("|"), -1);
            byte[] hmacServer = CryptoUtil.hmac("HmacSHA256", AccountName.getBytes("UTF-8"), messageContent[0].toString().getBytes("UTF-8"));
            if (Utils.byte2Hex(hmacServer).equalsIgnoreCase(messageContent[1]) != true) {
                throw new QuaveviaException(20018, "Invalid data integrity");
            }
            return true;
        } catch (QuaveviaException e) {
            // Coded errors are also written to the Android log under the QUAVEVIA tag before being
            // rethrown as they are.
            e.printStackTrace();
            Log.e(QUAVEVIA, e.getMessage());
            throw e;
        } catch (java.io.IOException e) {
            // I/O and encoding failures map to 20026.
            e.printStackTrace();
            Logger.log(Logger.ERROR, getClass(), "fn:bindDeviceAccountSuccess " + Utils.getStackTrace(e));
            Log.e(QUAVEVIA, e.getMessage());
            throw new QuaveviaException(20026, e.getMessage());
        } catch (Exception e) {
            // Every other failure maps to 20017 here, where bind used 20016.
            e.printStackTrace();
            Logger.log(Logger.ERROR, this.getClass(), "fn:bindDeviceAccountSuccess " + Utils.getStackTrace(e));
            Log.e(QUAVEVIA, ErrorDetails.getErrorString(20017));
            throw new QuaveviaException(20017, e.getMessage());
        } finally {
            // Both wipes run after the reply has been handled or the call has failed, never before
            // the request is sent.
            if (kek != null) {
                Arrays.fill(kek, (byte) 0);
            }
            if (sessionKeyTemp != null) {
                Arrays.fill(sessionKeyTemp, (byte) 0);
            }
        }
    }

    /**
     * bindComplete service will do the following :
     * 1) call getServerTime
     * 2) if deviceInfo is null or its cipherEncKey / cipherSignKey is empty, create device key pairs
     * 3) create account key pairs
     * 4) encrypt the payload
     * 5) call wsBindDeviceAccountCrOtp
     * 6) verify the server signature and decrypt the response
     * 7) verify the HMAC and read the account and OTP details
     */
    public final BindInfo bindComplete(final SessionInfo SessionInfo,
                                       final String AccountName,
                                       final String AccountFirstName,
                                       final String AccountLastName,
                                       final String AccountCompanyName,
                                       final String accountId,
                                       final DeviceInfo deviceInfo,
                                       final DeviceAuthentication deviceAuthenticator)
            throws QuaveviaException {
        // Delegates with isUseFusionPassword false, so the kek comes from getKek().
        return bindComplete(SessionInfo, AccountName, AccountFirstName, AccountLastName, AccountCompanyName, accountId, false, deviceInfo, deviceAuthenticator);
    }

    /**
     * Does the whole bind in one exchange: device keys are created when missing, account keys are
     * always created, and both public key sets go out with profile data and two timestamps. The
     * reply yields the profile and, for the longer layouts, the OTP settings. The returned
     * BindInfo holds either the caller's DeviceInfo, with its registration id set to AccountName,
     * or a new DeviceInfo holding the newly generated device keys.
     */
    public final BindInfo bindComplete(final SessionInfo SessionInfo,
                                       final String AccountName,
                                       final String AccountFirstName,
                                       final String AccountLastName,
                                       final String AccountCompanyName,
                                       final String accountId,
                                       Boolean isUseFusionPassword,
                                       DeviceInfo deviceInfo,
                                       final DeviceAuthentication deviceAuthenticator)
            throws QuaveviaException {
        // Declared outside the try so the finally block can zero whatever getKek returned.
        byte[] kek = null;
        try {
            // Created up front so the returned Account always carries an OtpInfo, left empty when
            // OTP is disabled or the reply has no OTP fields.
            OtpInfo otpInfo = new OtpInfo();
            if (Configuration.getInstance().isValid() != true) {
                throw new Exception("Invalid configuration settings");
            }
            if (SessionInfo == null || SessionInfo.getAccountId() == null || SessionInfo.getAccountId().isEmpty() || SessionInfo.getSessionKey() == null) {
                throw new Exception("Session Info is null");
            }
            // Server time is fetched before any key work and sent next to the device's own clock
            // reading, so both times reach the server.
            final String serverTime = new CommonService().getServerTime();
            final byte[] sessionKey = SessionInfo.getSessionKey();
            final String uAccountId = SessionInfo.getAccountId();
            final String integrationKey = Configuration.getInstance().getIntegrationKey();
            if (isUseFusionPassword) {
                kek = deviceAuthenticator.getKek(accountId);
            } else {
                kek = deviceAuthenticator.getKek();
            }
            DeviceInfo deviceInfoResult;
            // Device keys are regenerated when no DeviceInfo is given or either stored key string
            // is empty; the new pairs are encrypted under the same kek as the account keys.
            if (deviceInfo == null || deviceInfo.getCipherEncKey().isEmpty() || deviceInfo.getCipherSignKey().isEmpty()) {
                deviceInfoResult = new DeviceInfo();
                KeyPair deviceSignKeyPair = CryptoUtil.generateEcdsaKeyPair(SIGNING_KEY_SIZE);
                KeyPair deviceEncKeyPair = CryptoUtil.generateEcdhKeyPair(ENCRYPTION_KEY_CURVE);
                if (deviceSignKeyPair == null || deviceSignKeyPair.getPrivate() == null || deviceSignKeyPair.getPublic() == null) {
                    throw new Exception("Failed generate device keypair");
                }
                if (deviceEncKeyPair == null || deviceEncKeyPair.getPrivate() == null || deviceEncKeyPair.getPublic() == null) {
                    throw new Exception("Failed generate device keypair");
                }
                deviceInfoResult.setCipherEncKey(CryptoUtil.encryptKeyPair(deviceEncKeyPair, kek));
                deviceInfoResult.setCipherSignKey(CryptoUtil.encryptKeyPair(deviceSignKeyPair, kek));
            } else {
                // An existing DeviceInfo is used as the same object, so the setRegistrationId call
                // below changes the caller's instance.
                deviceInfoResult = deviceInfo;
            }
            deviceInfoResult.setRegistrationId(AccountName);

            // Account pairs are generated the same way as in bind; a null or incomplete pair ends
            // as 20016 before anything is sent.
            KeyPair accountSignKeyPair = CryptoUtil.generateEcdsaKeyPair(SIGNING_KEY_SIZE);
            KeyPair accountEncKeyPair = CryptoUtil.generateEcdhKeyPair(ENCRYPTION_KEY_CURVE);
            if (accountSignKeyPair == null || accountSignKeyPair.getPrivate() == null || accountSignKeyPair.getPublic() == null) {
                throw new Exception("Failed generate account keypair");
            }
            if (accountEncKeyPair == null || accountEncKeyPair.getPrivate() == null || accountEncKeyPair.getPublic() == null) {
                throw new Exception("Failed generate account keypair");
            }
            AccountInfo accountInfo = new AccountInfo();
            accountInfo.setId(uAccountId);
            accountInfo.setCipherEncKey(CryptoUtil.encryptKeyPair(accountEncKeyPair, kek));
            accountInfo.setCipherSignKey(CryptoUtil.encryptKeyPair(accountSignKeyPair, kek));
            // Milliseconds since the epoch from the device clock, sent as the last payload field.
            long timeStamp = new Date().getTime();
            // start encrypt payload to send to server
            StringBuilder payload = new StringBuilder();
            // Eleven fields: name, device encryption and signing public keys, account encryption
            // and signing public keys, accountId, first name, last name, company, server time,
            // local timestamp. Device public keys come from getEncodedPublicKey with the kek and
            // the stored encrypted key; account ones are base64 of getEncoded().
            payload.append(AccountName);
            payload.append("|");
            payload.append(CryptoUtil.getEncodedPublicKey(kek, deviceInfoResult.getCipherEncKey()));
            payload.append("|");
            payload.append(CryptoUtil.getEncodedPublicKey(kek, deviceInfoResult.getCipherSignKey()));
            payload.append("|");
            payload.append(CryptoUtil.base64Encode(accountEncKeyPair.getPublic().getEncoded()));
            payload.append("|");
            payload.append(CryptoUtil.base64Encode(accountSignKeyPair.getPublic().getEncoded()));
            payload.append("|");
            payload.append(accountId);
            payload.append("|");
            payload.append(AccountFirstName);
            payload.append("|");
            payload.append(AccountLastName);
            payload.append("|");
            payload.append(AccountCompanyName);
            payload.append("|");
            payload.append(serverTime);
            payload.append("|");
            payload.append(timeStamp);
            // Encrypted under the session key, as in bind.
            byte[] ccApi = CryptoUtil.aesCbcCrypto(Cipher.ENCRYPT_MODE, 2, sessionKey, payload.toString().getBytes());
            payload.delete(0, payload.length());
            // The prefix is the session's account id; the signature covers only
            // 'id|base64(cipher)', not the integration key appended after it.
            payload.append(uAccountId);
            payload.append("|");
            payload.append(CryptoUtil.base64Encode(ccApi));
            // Signed with the device signing key, which may be the one generated a few lines
            // above.
            byte[] signXAcc = CryptoUtil.signWithKey(kek, payload.toString().getBytes(), deviceInfoResult.getCipherSignKey());
            payload.append("|");
            payload.append(CryptoUtil.base64Encode(signXAcc));
            if (integrationKey != null) {
                payload.append("|");
                payload.append(integrationKey);
            }
            // Unlike bind, the outer message is only base64-encoded, not ECDH-encrypted; the
            // profile and key fields are protected by the session-key encryption inside it.
            String serverResponse = super.wsBindDeviceAccountCrOtp(accountId, CryptoUtil.base64Encode(payload.toString().getBytes()));
            String[] responseData = serverResponse.split(Pattern.quote("|"), -1);
            // The code is checked first, so a failure reply needs only field 0 to report its own
            // code.
            int errorCode = Integer.parseInt(responseData[0]);
            if (errorCode != 1) {
                Logger.log(Logger.ERROR, getClass(), "fn:bindComplete errorCode:" + errorCode);
                throw new QuaveviaException(errorCode, "Server response with error code : " + String.valueOf(errorCode));
            }

            // The server signature covers fields 0 to 2 joined by '|' and field 3 holds it in
            // base64; a reply with fewer than four fields throws ArrayIndexOutOfBoundsException,
            // reported as 20016.
            String serverResponseData = responseData[0] + "|" + responseData[1] + "|" + responseData[2];
            byte[] signature = CryptoUtil.base64Decode(responseData[3]);
            // verifyWithServerKey is inherited from WebService; a mismatch stops with 20016 before
            // any decryption.
            if (!verifyWithServerKey(serverResponseData.getBytes(), signature)) {
                Logger.log(Logger.ERROR, getClass(), "fn:updateBindStatus errorCode:1001");
                throw new QuaveviaException(20016, "Invalid signature");
            }

            // decrypt response from server

            byte[] data = CryptoUtil.ecdhDecryptData(kek, CryptoUtil.base64Decode(responseData[2]), Configuration.getInstance().getServerEncPublicKey(), accountInfo.getCipherEncKey());
            // Accepted decrypted lengths are 9, 16 and 17 fields; any other count is rejected with
            // 20016.
            final String[] accContent = new String(data).split(Pattern.quote("|"), -1);

            if (accContent.length != 9 && accContent.length != 16 && accContent.length != 17) {
                throw new QuaveviaException(20016, "Invalid server response. Server response size is : " + String.valueOf(responseData.length));
            }

            // Rejoins every field except the last with '|'. For 9 fields, i runs 0 to 7 and the
            // separator is skipped only at i == 7, giving 'f0|...|f7'; the last field f8 is the
            // expected hex HMAC.
            StringBuilder messageContent = new StringBuilder();
            for (int i = 0; i < accContent.length - 1; i++) {
                messageContent.append(accContent[i]);
                if (i != accContent.length - 1 - 1) {
                    messageContent.append("|");
                }
            }

            // Keyed with accountId's UTF-8 bytes, as in bind.
            byte[] hmacServer = CryptoUtil.hmac("HmacSHA256", accountId.getBytes("UTF-8"), messageContent.toString().getBytes("UTF-8"));

            // For each accepted length the last field must equal the computed hex HMAC, compared
            // case-insensitively; a mismatch stops with 20016.
            if (accContent.length == 16 || accContent.length == 17) {
                if (!Utils.byte2Hex(hmacServer).equalsIgnoreCase(accContent[accContent.length - 1])) {
                    throw new QuaveviaException(20016, "Invalid data integrity");
                }
            } else if (accContent.length == 9) {
                if (!Utils.byte2Hex(hmacServer).equalsIgnoreCase(accContent[accContent.length - 1])) {
                    throw new QuaveviaException(20016, "Invalid data integrity");
                }
            }


            // the 17-field response carries an extra display name field, shifting later fields by one
            int displayNameOffset = 0;
            if (accContent.length == 17) {
                displayNameOffset = 1;
            }
            // The same plaintext split again; fields 0 to 4 map to username, first name, last
            // name, company and company country in every layout.
            String[] dataContent = new String(data).split(Pattern.quote("|"), -1);

            // Guards the flag index read next: with 9 or 16 fields and offset 0 the flag is at
            // index 7, with 17 fields it is at index 8.
            if (dataContent.length < (8 + displayNameOffset)) {
                Logger.log(Logger.ERROR, getClass(), "fn:bindComplete errorCode:" + 20018);
                throw new QuaveviaException(20016, ErrorDetails.getErrorString(20018));
            }
            // Only the text "1" (case-insensitive) enables OTP; any other value, including an
            // empty field, disables it.
            if (dataContent[7 + displayNameOffset].equalsIgnoreCase("1")) {
                accountInfo.setOtpEnabled(true);
            } else {
                accountInfo.setOtpEnabled(false);
            }
            accountInfo.setOffline(false);
            accountInfo.setUsername(dataContent[0]);
            accountInfo.setFirstName(dataContent[1]);
            accountInfo.setLastName(dataContent[2]);
            accountInfo.setCompanyName(dataContent[3]);
            accountInfo.setCompanyCountry(dataContent[4]);
            if (accContent.length == 17) {
                // Only the 17-field layout carries a display name, at index 5; for the other
                // lengths index 5 is not read.
                accountInfo.setDisplayName(dataContent[5]);
            }

            // OTP data is read only when enabled and the reply has 16 or 17 fields; a 9-field
            // reply with the flag set leaves otpInfo empty. With offset 0 the indices are serial
            // 8, time gap 9, sign algo 10, csv algo 11, cr algo 12, seed 13, random data 14, HMAC
            // 15; with 17 fields each moves up by one.
            if (accountInfo.isOtpEnabled() && ( accContent.length == 16 || accContent.length == 17)) {
                // The hex seed is decoded and encrypted under the kek before storage, so otpInfo
                // keeps only the base64 of the ciphertext.
                byte[] otpSeed = Utils.hex2Bytes(dataContent[13 + displayNameOffset]);
                byte[] encOtpSeed = CryptoUtil.aesCbcCrypto(Cipher.ENCRYPT_MODE, 2, kek, otpSeed);
                otpInfo.setCipherOtpSeed(CryptoUtil.base64Encode(encOtpSeed));
                otpInfo.setOtpSerialNumber(dataContent[8 + displayNameOffset]);
                // A non-numeric time gap throws NumberFormatException and the whole call fails
                // with 20016.
                otpInfo.setOtpTimeGap(Integer.valueOf(dataContent[9 + displayNameOffset]));
                otpInfo.setOtpSignAlgo(dataContent[10 + displayNameOffset]);
                otpInfo.setOtpCsvAlgo(dataContent[11 + displayNameOffset]);
                otpInfo.setOtpCrAlgo(dataContent[12 + displayNameOffset]);
                otpInfo.setRandomData(dataContent[14 + displayNameOffset]);
                // Both temporary arrays are zeroed only after the base64 string has been built
                // from the ciphertext.
                if (otpSeed != null) {
                    Arrays.fill(otpSeed, (byte) 0);
                }
                if (encOtpSeed != null) {
                    Arrays.fill(encOtpSeed, (byte) 0);
                }
            }


            // Account and OTP info are packed with the chosen DeviceInfo, so the caller receives
            // device keys, account keys and OTP settings in one object.
            Account account = new Account(accountInfo, otpInfo);
            BindInfo bindInfo = new BindInfo();
            bindInfo.setAccount(account);
            bindInfo.setDeviceInfo(deviceInfoResult);

            return bindInfo;
        } catch (QuaveviaException e) {
            e.printStackTrace();
            // Codes already set, including server codes and 20016 from the checks above, are
            // rethrown unchanged.
            Logger.log(Logger.ERROR, getClass(), "fn:bindComplete " + Utils.getStackTrace(e));
            throw e;
        } catch (java.io.IOException e) {
            // I/O and encoding failures map to 20026.
            Logger.log(Logger.ERROR, getClass(), "fn:bindComplete " + Utils.getStackTrace(e));
            e.printStackTrace();
            throw new QuaveviaException(20026, e.getMessage());
        } catch (Exception e) {
            // Every other failure maps to 20016 with the original message.
            e.printStackTrace();
            Logger.log(Logger.ERROR, getClass(), "fn:bindComplete " + Utils.getStackTrace(e));
            throw new QuaveviaException(20016, e.getMessage());
        } finally {
            // Zeroes the kek whether the bind succeeded or failed; the encrypted copies in the
            // returned objects remain.
            if (kek != null) {
                Arrays.fill(kek, (byte) 0);
            }
        }
    }

    /**
     * GetAccountInfo service will do the following :
     * 1) verify input
     * 2) call wsGetAccount
     * 3) decrypt response
     * 4) verify HMAC
     * 5) update the given account info with the returned fields
     */
    public final AccountInfo getAccountInfo(final SessionInfo sessionInfo,
                                            final String accountNameHash,
                                            final DeviceAuthentication deviceAuthenticator,
                                            AccountInfo accountInfo)
            throws QuaveviaException {
        // Delegates with isUseFusionPassword false, so the kek comes from getKek().
        return getAccountInfo(sessionInfo, accountNameHash, false, deviceAuthenticator, accountInfo);
    }

    /**
     * Refreshes profile fields of an existing AccountInfo from the server and returns that same
     * object, changed in place. The request carries the account id AES-encrypted under the session
     * key and signed with the account key; the reply must decrypt to exactly nine fields whose
     * last is an HMAC keyed with accountNameHash.
     */
    public final AccountInfo getAccountInfo(final SessionInfo sessionInfo,
                                            final String accountNameHash,
                                            Boolean isUseFusionPassword,
                                            final DeviceAuthentication deviceAuthenticator,
                                            AccountInfo accountInfo)
            throws QuaveviaException {
        // Declared outside the try so the finally block can zero it.
        byte[] kek = null;
        try {
            if (Configuration.getInstance().isValid() != true) {
                throw new Exception("Invalid configuration settings");
            }
            // The stored account keys sign the request and decrypt the reply, so they must be
            // present.
            if (!accountInfo.hasKey()) {
                throw new Exception("This account doesn't have key");
            }
            // Session account id and session key are both required; the id keys the web call and
            // the key encrypts the account id.
            if (sessionInfo == null || sessionInfo.getAccountId() == null || sessionInfo.getAccountId().isEmpty() || sessionInfo.getSessionKey() == null) {
                throw new Exception("Session Info is null");
            }
            final byte[] sessionKey = sessionInfo.getSessionKey();
            final String uAccountId = sessionInfo.getAccountId();
            final String integrationKey = Configuration.getInstance().getIntegrationKey();
            if (isUseFusionPassword) {
                // With isUseFusionPassword set the kek is fetched with accountNameHash.
                kek = deviceAuthenticator.getKek(accountNameHash);
            } else {
                kek = deviceAuthenticator.getKek();
            }
            StringBuilder messageSign = new StringBuilder();
            // "UTF8" is a Java alias of UTF-8; the AccountInfo id, not the session id, is what
            // gets encrypted.
            byte[] ccApi = CryptoUtil.aesCbcCrypto(Cipher.ENCRYPT_MODE, 2, sessionKey, accountInfo.getId().getBytes("UTF8"));
            messageSign.append(CryptoUtil.base64Encode(ccApi));
            // The account signature covers only the base64 ciphertext; the integration key
            // appended after it is unsigned.
            byte[] signXAcc = CryptoUtil.signWithKey(kek, messageSign.toString().getBytes("UTF-8"), accountInfo.getCipherSignKey());
            messageSign.append("|");
            messageSign.append(CryptoUtil.base64Encode(signXAcc));
            if (integrationKey != null) {
                messageSign.append("|");
                messageSign.append(integrationKey);
            }

            // Outer ECDH layer with the server public key and the account encryption key, then
            // base64.
            String strcc = CryptoUtil.base64Encode(CryptoUtil.ecdhEncryptData(kek, messageSign.toString().getBytes("UTF-8"), Configuration.getInstance().getServerEncPublicKey(), accountInfo.getCipherEncKey()));
            String serverResponse = super.wsGetAccount(uAccountId, strcc);
            // A null or empty reply stops with 20018 before any parsing.
            if (serverResponse == null || serverResponse.equals("")) {
                Logger.log(Logger.ERROR, getClass(), "fn:getAccountInfo errorCode:" + 20018);
                throw new QuaveviaException(20018, ErrorDetails.getErrorString(20018));
            }
            String[] responseData = serverResponse.split(Pattern.quote("|"), -1);
            // The code is checked before any decryption, so a failure reply needs only field 0.
            int errorCode = Integer.parseInt(responseData[0]);
            if (errorCode != 1) {
                Logger.log(Logger.ERROR, getClass(), "fn:getAccountInfo errorCode:" + errorCode);
                throw new QuaveviaException(errorCode, "Server response with error code : " + String.valueOf(errorCode));
            }
            // Field 2 is decrypted with the account encryption key; the reply layout here has no
            // separate server signature check.
            byte[] data = CryptoUtil.ecdhDecryptData(kek, CryptoUtil.base64Decode(responseData[2]), Configuration.getInstance().getServerEncPublicKey(), accountInfo.getCipherEncKey());
            final String[] accContent = new String(data).split(Pattern.quote("|"), -1);
            // Only the nine-field layout is accepted here; the longer layouts handled by
            // bindComplete are rejected with 20018.
            if (accContent.length != 9) {
                throw new QuaveviaException(20018, "Invalid server response. Server response size is : " + String.valueOf(accContent.length));
            }

            StringBuilder messageContent = new StringBuilder();
            // Joins fields 0 to 7 with '|', leaving field 8 as the expected HMAC, the same way as
            // in bindComplete.
            for (int i = 0; i < accContent.length - 1; i++) {
                messageContent.append(accContent[i]);
                if (i != accContent.length - 1 - 1) {
                    messageContent.append("|");
                }
            }

            // Keyed with accountNameHash's UTF-8 bytes rather than the account id.
            byte[] hmacServer = CryptoUtil.hmac("HmacSHA256", accountNameHash.getBytes("UTF-8"), messageContent.toString().getBytes("UTF-8"));

            if (Utils.byte2Hex(hmacServer).equalsIgnoreCase(accContent[8]) != true) {
                throw new QuaveviaException(20018, "Invalid data integrity");
            }
            String[] dataContent = new String(data).split(Pattern.quote("|"), -1);

            // Guards index 7, the OTP flag read next.
            if (dataContent.length < 8) {
                Logger.log(Logger.ERROR, getClass(), "fn:getAccountInfo errorCode:" + 20018);
                throw new QuaveviaException(20018, ErrorDetails.getErrorString(20018));
            }
            // Only "1", ignoring case, turns OTP on; anything else turns it off.
            if (dataContent[7].equalsIgnoreCase("1")) {
                accountInfo.setOtpEnabled(true);
            } else {
                accountInfo.setOtpEnabled(false);
            }
            // Only fields 0 to 4 and the flag at 7 are copied; fields 5 and 6 are not read.
            accountInfo.setOffline(false);
            accountInfo.setUsername(dataContent[0]);
            accountInfo.setFirstName(dataContent[1]);
            accountInfo.setLastName(dataContent[2]);
            accountInfo.setCompanyName(dataContent[3]);
            accountInfo.setCompanyCountry(dataContent[4]);
            return accountInfo;
        } catch (QuaveviaException e) {
            // Coded errors, including server codes and 20018, are rethrown unchanged.
            Logger.log(Logger.ERROR, getClass(), "fn:getAccountInfo :" + Utils.getStackTrace(e));
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            // Wrapped with the message only and no numeric code; there is no separate I/O branch,
            // so encoding errors land here too.
            Logger.log(Logger.ERROR, getClass(), "fn:getAccountInfo :" + Utils.getStackTrace(e));
            e.printStackTrace();
            throw new QuaveviaException(e.getMessage());
        } finally {
            // Runs whether the refresh succeeded or failed.
            if (kek != null) {
                Arrays.fill(kek, (byte) 0);
            }
        }
    }

    /**
     * UploadUserCSR service will do the following :
     * 1) verify input
     * 2) sign and encrypt the CSR payload
     * 3) call wsUploadUserCER
     * 4) verify response signature
     * 5) decrypt response
     * 6) verify HMAC
     */
    public final Boolean uploadUserCSR(final String accountNameHash,
                                       Boolean isUseFusionPassword,
                                       final byte[] csrContent,
                                       final AccountInfo accountInfo,
                                       final DeviceAuthentication deviceAuthenticator) throws QuaveviaException {

        // Uploads a certificate request without a session:
        // 'serverTime|accountNameHash|accountId|base64(csr)' is signed with the account key,
        // extended with the signature and optional integration key, then ECDH-encrypted. The kek
        // declared here is zeroed in finally.
        byte[] kek = null;
        try {
            if (Configuration.getInstance().isValid() != true) {
                throw new Exception("Invalid configuration settings");
            }
            // The account keys sign the request and decrypt the reply, so they must be present.
            if (!accountInfo.hasKey()) {
                throw new Exception("This account doesn't have key");
            }
            final String integrationKey = Configuration.getInstance().getIntegrationKey();
            // With isUseFusionPassword set the kek is fetched with accountNameHash.
            if (isUseFusionPassword) {
                kek = deviceAuthenticator.getKek(accountNameHash);
            } else {
                kek = deviceAuthenticator.getKek();
            }
            CommonService common = new CommonService();
            // Server time leads the signed payload; it is fetched after the kek, so a failure here
            // still reaches the finally wipe.
            final String serverTime = common.getServerTime();
            StringBuilder payload = new StringBuilder();
            payload.append(serverTime);
            payload.append("|");
            payload.append(accountNameHash);
            payload.append("|");
            payload.append(accountInfo.getId());
            payload.append("|");
            payload.append(CryptoUtil.base64Encode(csrContent));
            // The signature covers the four payload fields only, not the integration key appended
            // later.
            byte[] signAcc = CryptoUtil.signWithKey(kek, payload.toString().getBytes(), accountInfo.getCipherSignKey());
            // A null signature stops with code 20025 carrying the message text of 20043.
            if (signAcc == null) {
                Logger.log(Logger.ERROR, getClass(), "fn:uploadUserCSR:approve " + ErrorDetails.getErrorString(20043));
                throw new QuaveviaException(20025, ErrorDetails.getErrorString(20043));
            }
            payload.append("|");
            payload.append(CryptoUtil.base64Encode(signAcc));
            if (integrationKey != null) {
                payload.append("|");
                payload.append(integrationKey);
            }
            String strcc = CryptoUtil.base64Encode(CryptoUtil.ecdhEncryptData(kek, payload.toString().getBytes(), Configuration.getInstance().getServerEncPublicKey(), accountInfo.getCipherEncKey()));
            // Called on the inherited WebService method, keyed by accountNameHash rather than an
            // account id.
            String serverResponse = wsUploadUserCER(accountNameHash, strcc);
            String[] responseData = serverResponse.split(Pattern.quote("|"), -1);
            // Exactly four fields are required before anything else is read.
            if (responseData.length != 4) {
                Logger.log(Logger.ERROR, getClass(), "fn:uploadUserCSR :Invalid response");
                throw new QuaveviaException(20018, "Invalid response");
            }
            // The signature over fields 0 to 2 is checked before the code, so even a failure reply
            // must be correctly signed to report its own code; otherwise the call fails with
            // 20018.
            String serverResponseData = responseData[0] + "|" + responseData[1] + "|" + responseData[2];
            byte[] signature = CryptoUtil.base64Decode(responseData[3]);
            if (!verifyWithServerKey(serverResponseData.getBytes(), signature)) {
                Logger.log(Logger.ERROR, getClass(), "fn:uploadUserCSR errorCode:1001");
                throw new QuaveviaException(20018, "Invalid signature");
            }
            // A non-numeric field 0 throws NumberFormatException and becomes 20016.
            int errorCode = Integer.parseInt(responseData[0]);
            if (errorCode != 1) {
                Logger.log(Logger.ERROR, getClass(), "fn:uploadUserCSR errorCode:" + errorCode);
                throw new QuaveviaException(errorCode, "Server response with error : " + errorCode);
            }
            // Decrypted with the account encryption key; the text is 'message|hexHmac' and the
            // HMAC is keyed with accountNameHash.
            byte[] data = CryptoUtil.ecdhDecryptData(kek, CryptoUtil.base64Decode(responseData[2]), Configuration.getInstance().getServerEncPublicKey(), accountInfo.getCipherEncKey());
            final String[] messageContent = new String(data).split(Pattern.quote("|"), -1);
            byte[] hmacServer = CryptoUtil.hmac("HmacSHA256", accountNameHash.getBytes("UTF-8"), messageContent[0].toString().getBytes("UTF-8"));
            if (Utils.byte2Hex(hmacServer).equalsIgnoreCase(messageContent[1]) != true) {
                throw new QuaveviaException(20018, "Invalid data integrity");
            }
            return true;
        } catch (QuaveviaException e) {
            e.printStackTrace();
            Logger.log(Logger.ERROR, getClass(), "fn:updateBindCompleteStatus " + Utils.getStackTrace(e));
            throw e;
        } catch (Exception e) {
            // Every other failure, including I/O and encoding errors, maps to 20016.
            e.printStackTrace();
            Logger.log(Logger.ERROR, getClass(), "fn:updateBindCompleteStatus " + Utils.getStackTrace(e));
            throw new QuaveviaException(20016, e.getMessage());
        } finally {
            // Runs on success and failure alike.
            if (kek != null) {
                Arrays.fill(kek, (byte) 0);
            }
        }
    }

    /**
     * updateBindCompleteStatus service will do the following :
     * 1) verify input
     * 2) verify account info & otp
     * 3) generate CR OTP
     * 4) encrypt and sign the payload
     * 5) call wsBindDeviceAccountCrOtpSuccess
     * 6) verify response signature
     * 7) decrypt response
     * 8) verify HMAC
     */
    public final Boolean updateBindCompleteStatus(SessionInfo sessionInfo, String accountNameHash, AccountInfo accountInfo, OtpInfo otpInfo, DeviceAuthentication deviceAuth) throws QuaveviaException {
        // Delegates with isUseFusionPassword false, so both the OTP and the kek use the no-name
        // variants.
        return updateBindCompleteStatus(sessionInfo, accountNameHash, false, accountInfo, otpInfo, deviceAuth);
    }

    /**
     * Confirms bindComplete by sending an OTP computed from the stored OTP seed and random data,
     * wrapped in session-key encryption, an account signature and ECDH. The reply must have four
     * fields, a valid server signature, code 1 and an HMAC keyed with accountNameHash. Returns
     * true or throws.
     */
    public final Boolean updateBindCompleteStatus(final SessionInfo sessionInfo,
                                                  final String accountNameHash,
                                                  Boolean isUseFusionPassword,
                                                  final AccountInfo accountInfo,
                                                  final OtpInfo otpInfo,
                                                  final DeviceAuthentication deviceAuth)
            throws QuaveviaException {
        byte[] kek = null;
        try {
            if (Configuration.getInstance().isValid() != true) {
                throw new Exception("Invalid configuration settings");
            }
            // The account keys sign the request and decrypt the reply, so they must be present.
            if (!accountInfo.hasKey()) {
                throw new Exception("This account doesn't have key");
            }
            // The OTP computed below needs a stored seed; bindComplete fills it from a 16- or
            // 17-field reply.
            if (!otpInfo.hasSeed()) {
                throw new Exception("This otp doesn't has seed");
            }
            if (sessionInfo == null || sessionInfo.getAccountId() == null || sessionInfo.getAccountId().isEmpty() || sessionInfo.getSessionKey() == null) {
                throw new Exception("Session Info is null");
            }
            final byte[] sessionKey = sessionInfo.getSessionKey();
            final String uAccountId = sessionInfo.getAccountId();
            // The OTP is generated before this method fetches its own kek; with
            // isUseFusionPassword set, generateCrOtp also receives accountNameHash.
            OtpOperation otpService = new OtpOperation();
            String otpCr = null;
            if (isUseFusionPassword) {
                otpCr = otpService.generateCrOtp(otpInfo.getRandomData(), accountNameHash, otpInfo, deviceAuth);
            } else {
                otpCr = otpService.generateCrOtp(otpInfo.getRandomData(), otpInfo, deviceAuth);
            }
            // A null integration key leaves its field out of the message.
            final String integrationKey = Configuration.getInstance().getIntegrationKey();
            if (isUseFusionPassword) {
                kek = deviceAuth.getKek(accountNameHash);
            } else {
                kek = deviceAuth.getKek();
            }
            CommonService common = new CommonService();
            // Server time leads the payload, as in uploadUserCSR.
            final String serverTime = common.getServerTime();
            StringBuilder payload = new StringBuilder();
            // Six fields: server time, accountNameHash, account id, OTP serial number, random data
            // and the generated OTP.
            payload.append(serverTime);
            payload.append("|");
            payload.append(accountNameHash);
            payload.append("|");
            payload.append(accountInfo.getId());
            payload.append("|");
            payload.append(otpInfo.getOtpSerialNumber());
            payload.append("|");
            payload.append(otpInfo.getRandomData());
            payload.append("|");
            payload.append(otpCr);

            // The six-field text is AES-encrypted under the session key and replaced by its
            // base64, which is what the account key signs.
            byte[] ccApi = CryptoUtil.aesCbcCrypto(Cipher.ENCRYPT_MODE, 2, sessionKey, payload.toString().getBytes());
            payload.delete(0, payload.length());
            payload.append(CryptoUtil.base64Encode(ccApi));
            byte[] signAcc = CryptoUtil.signWithKey(kek, payload.toString().getBytes(), accountInfo.getCipherSignKey());
            payload.append("|");
            payload.append(CryptoUtil.base64Encode(signAcc));
            if (integrationKey != null) {
                payload.append("|");
                payload.append(integrationKey);
            }

            // Outer ECDH layer with the server public key and the account encryption key.
            String strcc = CryptoUtil.base64Encode(CryptoUtil.ecdhEncryptData(kek, payload.toString().getBytes(), Configuration.getInstance().getServerEncPublicKey(), accountInfo.getCipherEncKey()));
            // Sent under the session's account id.
            String serverResponse = wsBindDeviceAccountCrOtpSuccess(uAccountId, strcc);
            String[] responseData = serverResponse.split(Pattern.quote("|"), -1);
            // A wrong field count maps to 20021 here, where other methods used 20018.
            if (responseData.length != 4) {
                Logger.log(Logger.ERROR, getClass(), "fn:updateBindCompleteStatus :Invalid response");
                throw new QuaveviaException(20021, "Invalid response");
            }
            // The signature over fields 0 to 2 is checked before the code; a mismatch also maps to
            // 20021.
            String serverResponseData = responseData[0] + "|" + responseData[1] + "|" + responseData[2];
            byte[] signature = CryptoUtil.base64Decode(responseData[3]);
            if (!verifyWithServerKey(serverResponseData.getBytes(), signature)) {
                Logger.log(Logger.ERROR, getClass(), "fn:updateBindCompleteStatus errorCode:1001");
                throw new QuaveviaException(20021, "Invalid signature");
            }

            // A non-numeric field 0 throws NumberFormatException and becomes 20016.
            int errorCode = Integer.parseInt(responseData[0]);
            if (errorCode != 1) {
                Logger.log(Logger.ERROR, getClass(), "fn:updateBindCompleteStatus errorCode:" + errorCode);
                throw new QuaveviaException(errorCode, "Server response with error : " + errorCode);
            }
            // Decrypted with the account encryption key; the text is 'message|hexHmac' keyed with
            // accountNameHash, and a mismatch stops with 20018.
            byte[] data = CryptoUtil.ecdhDecryptData(kek, CryptoUtil.base64Decode(responseData[2]), Configuration.getInstance().getServerEncPublicKey(), accountInfo.getCipherEncKey());
            final String[] messageContent = new String(data).split(Pattern.quote("|"), -1);

            byte[] hmacServer = CryptoUtil.hmac("HmacSHA256", accountNameHash.getBytes("UTF-8"), messageContent[0].toString().getBytes("UTF-8"));

            if (Utils.byte2Hex(hmacServer).equalsIgnoreCase(messageContent[1]) != true) {
                throw new QuaveviaException(20018, "Invalid data integrity");
            }
            return true;
        } catch (QuaveviaException svcEx) {
            svcEx.printStackTrace();
            Logger.log(Logger.ERROR, getClass(), "fn:updateBindCompleteStatus " + Utils.getStackTrace(svcEx));
            throw svcEx;
        } catch (Exception e) {
            // Every other failure, including I/O and encoding errors, maps to 20016.
            e.printStackTrace();
            Logger.log(Logger.ERROR, getClass(), "fn:updateBindCompleteStatus " + Utils.getStackTrace(e));
            throw new QuaveviaException(20016, e.getMessage());
        } finally {
            // Zeroes only this method's kek; whatever generateCrOtp used is handled inside that
            // call.
            if (kek != null) {
                Arrays.fill(kek, (byte) 0);
            }
        }
    }

    /**
     * OnlineProvisioning service will do the following :
     * 1) verify configuration
     * 2) call getServerTime
     * 3) generate HMAC
     * 4) encode the packet
     * 5) call wsOnlineProvisionRequest
     * 6) verify response error code
     * 7) rebuild the response data without the first two fields
     * 8) return getSessionInfo
     */
    public final SessionInfo onlineProvisioning(final String username, final String provisioningCode)
            throws QuaveviaException {
        // Requests a session for a username and provisioning code; no kek or keys are involved,
        // and the packet is only base64-encoded and authenticated by an HMAC keyed with the code.
        // The integration key is read before the try; a null value leaves its field out.
        String integrationKey = Configuration.getInstance().getIntegrationKey();
        try {
            if (Configuration.getInstance().isValid() != true) {
                throw new Exception("Invalid configuration settings");
            }

            CommonService common = new CommonService();
            // Server time is part of the HMAC input, so it must be fetched before the HMAC is
            // computed.
            final String serverTime = common.getServerTime();
            StringBuilder packageData = new StringBuilder();
            // The code travels only as base64 of CryptoUtil.hash(2, code bytes); the plain code is
            // never placed in the packet and is used to key the HMAC and later the session key.
            String uHash = CryptoUtil.base64Encode(CryptoUtil.hash(2, provisioningCode.getBytes("UTF-8")));
            packageData.append(username);
            packageData.append("|");
            packageData.append(uHash);
            packageData.append("|");
            packageData.append(serverTime);
            // HMAC-SHA256 keyed by the code's UTF-8 bytes over 'username|uHash|serverTime',
            // appended as hex; the integration key added after it is not covered.
            byte[] hmac = CryptoUtil.hmac("HmacSHA256", provisioningCode.getBytes("UTF-8"), packageData.toString().getBytes("UTF-8"));
            String sHmac = Utils.byte2Hex(hmac);
            packageData.append("|");
            packageData.append(sHmac);
            if (integrationKey != null) {
                packageData.append("|");
                packageData.append(integrationKey);
            }
            // The whole packet is base64-encoded from its UTF-8 bytes.
            String strPackage = CryptoUtil.base64Encode(packageData.toString().getBytes("UTF-8"));
            String serverResponse = wsOnlineProvisionRequest(strPackage);
            String[] responseData = serverResponse.split(Pattern.quote("|"), -1);
            // A code other than 1 stops with that code; a non-numeric field 0 becomes 20041.
            int errorCode = Integer.parseInt(responseData[0]);
            if (errorCode != 1) {
                Logger.log(Logger.ERROR, getClass(), "fn:onlineProvisioning errorCode:" + errorCode);
                throw new QuaveviaException(errorCode, "Server response with error code : " + String.valueOf(errorCode));
            }
            // The builder is cleared and reused for the reduced reply.
            packageData.delete(0, packageData.length());
            // Keeps fields 2 through the second-to-last, each followed by '|', and drops fields 0,
            // 1 and the last. For '1|m|A|B|S' the loop runs i = 0..3 and builds 'A|B|';
            // getSessionInfo then reads field 1 of that, 'B'.
            for (int i = 0; i < responseData.length - 1; i++) {
                if (i == 0 || i == 1) {

                } else {
                    if (i == responseData.length - 1) {
                        packageData.append(responseData[i]);
                    } else {
                        packageData.append(responseData[i]);
                        packageData.append("|");
                    }
                }
            }
            // The provisioning code is passed on because getSessionInfo derives the session key
            // from it.
            return getSessionInfo(packageData.toString(), provisioningCode);
        } catch (QuaveviaException e) {
            // Coded errors, including server codes and getSessionInfo's 20011, are rethrown
            // unchanged.
            Logger.log(Logger.ERROR, getClass(), "fn:onlineProvisioning " + Utils.getStackTrace(e));
            throw e;
        } catch (java.io.IOException e) {
            Logger.log(Logger.ERROR, getClass(), "fn:onlineProvisioning " + Utils.getStackTrace(e));
            // I/O and encoding failures map to 20026.
            throw new QuaveviaException(20026, e.getMessage());
        } catch (Exception e) {
            Logger.log(Logger.ERROR, getClass(), "fn:onlineProvisioning " + Utils.getStackTrace(e));
            // Every other failure maps to 20041 here.
            throw new QuaveviaException(20041, e.getMessage());
        }
    }

    /**
     * GetSessionInfo service will do the following :
     * 1) verify configuration
     * 2) derive the session key
     * 3) decrypt the response data
     * 4) verify Server Signature
     * 5) return the session info
     */
    public final SessionInfo getSessionInfo(final String response, final String provisioningCode)
            throws QuaveviaException {
        // Newlines are removed before splitting, so a base64 field broken across lines is
        // rejoined. This parsing is outside the try: an input with fewer than two fields throws
        // ArrayIndexOutOfBoundsException without being logged or wrapped.
        String[] responseData = response.replace("\n", "").split(Pattern.quote("|"), -1);
        // Field 1 is a base64 blob; its decoded bytes from offset 8 on are the AES ciphertext.
        byte[] decodedBlob = CryptoUtil.base64Decode(responseData[1]);

        try {
            if (Configuration.getInstance().isValid() != true) {
                throw new Exception("Invalid configuration settings");
            }

            // The session key is derived from the still-encoded field 1 text together with the
            // provisioning code.
            byte[] sessionKey = CryptoUtil.genSessionKey(responseData[1], provisioningCode);

            // The first 8 decoded bytes are skipped and the rest decrypted; a blob shorter than 8
            // bytes makes copyOfRange throw IllegalArgumentException, wrapped by the generic
            // catch.
            byte[] messageContent = CryptoUtil.aesCbcCrypto(Cipher.DECRYPT_MODE, 2, sessionKey, Arrays.copyOfRange(decodedBlob, 8, decodedBlob.length));
            // A null result from the decryption helper maps to 20011.
            if (messageContent == null) {
                Logger.log(Logger.ERROR, getClass(), "fn:getSessionInfo errorCode:" + 20011);
                throw new QuaveviaException(20011, ErrorDetails.getErrorString(20011));
            }
            final String[] dataContent = new String(messageContent).split(Pattern.quote("|"), -1);

            // The plaintext must be exactly three fields: field 0, the account id, and a base64
            // server signature.
            if (dataContent.length != 3) {
                Logger.log(Logger.ERROR, getClass(), "fn:getSessionInfo errorCode:" + 20011);
                throw new QuaveviaException(20011, ErrorDetails.getErrorString(20011));
            }

            // The server signature covers the first two fields joined by '|'; a mismatch is
            // reported as 20011 with the message text for 1001.
            StringBuilder messageSign = new StringBuilder();
            messageSign.append(dataContent[0]);
            messageSign.append("|");
            messageSign.append(dataContent[1]);
            byte[] signature = CryptoUtil.base64Decode(dataContent[2]);

            if (!verifyWithServerKey(messageSign.toString().getBytes(), signature)) {
                Logger.log(Logger.ERROR, getClass(), "fn:getSessionInfo errorCode:" + 1001);
                throw new QuaveviaException(20011, ErrorDetails.getErrorString(1001));
            }

            // The new SessionInfo keeps the account id from field 1 and the derived key; field 0
            // is used only for the signature check.
            SessionInfo newSession = new SessionInfo();
            newSession.setAccountId(dataContent[1]);
            newSession.setSessionKey(sessionKey);
            return newSession;
        } catch (QuaveviaException e) {
            // Coded errors are logged and rethrown unchanged.
            Logger.log(Logger.ERROR, getClass(), "fn:getSessionInfo :" + Utils.getStackTrace(e));
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            // Other failures are wrapped with the message only, no numeric code.
            Logger.log(Logger.ERROR, getClass(), "fn:getSessionInfo :" + Utils.getStackTrace(e));
            e.printStackTrace();
            throw new QuaveviaException(e.getMessage());
        }
    }

    /**
     * Notifies the server that the account binding succeeded, using the KEK obtained for AccountName.
     */
    public final Boolean updateBindStatus(final String AccountName, final SessionInfo SessionInfo, AccountInfo accountInfo, final DeviceAuthentication deviceAuthenticator)
            throws QuaveviaException {

        // the session key is wiped together with the KEK once it has been read
        byte[] sessionKeyTemp = null;
        // Same request as the flagged overload with isUseFusionPassword set: the kek always comes
        // from getKek(AccountName). Success is decided only by a reply code of 1; fields after
        // field 0 are not read.
        byte[] kek = null;
        try {
            if (Configuration.getInstance().isValid() != true) {
                throw new Exception("Invalid configuration settings");
            }
            // The account keys sign and encrypt the request, so they must be present; failure ends
            // as 20017.
            if (!accountInfo.hasKey()) {
                throw new Exception("This account doesn''t have key");
            }
            // An empty id stops with code 1000, rethrown unchanged.
            if (accountInfo.getId() == null || accountInfo.getId().equals("")) {
                throw new QuaveviaException(1000, "Account Id can't empty");
            }
            if (SessionInfo == null || SessionInfo.getAccountId() == null || SessionInfo.getAccountId().isEmpty() || SessionInfo.getSessionKey() == null) {
                throw new Exception("Session Info is null");
            }
            final byte[] sessionKey = SessionInfo.getSessionKey();
            // Kept where the finally block can reach it, so whatever array getSessionKey returned
            // is zeroed when the call ends.
            sessionKeyTemp = sessionKey;
            final String uAccountId = SessionInfo.getAccountId();
            final String integrationKey = Configuration.getInstance().getIntegrationKey();
            // Always fetched with AccountName; there is no getKek() path in this overload.
            kek = deviceAuthenticator.getKek(AccountName);
            StringBuilder dataX = new StringBuilder();
            // Message is base64(AES(id)) under the session key, then '|' and the account signature
            // over that base64 text.
            byte[] ccRegAcc = CryptoUtil.aesCbcCrypto(Cipher.ENCRYPT_MODE, 2, sessionKey, accountInfo.getId().getBytes());
            dataX.append(CryptoUtil.base64Encode(ccRegAcc));
            byte[] signXRegAcc = CryptoUtil.signWithKey(kek, dataX.toString().getBytes(), accountInfo.getCipherSignKey());
            dataX.append("|");
            dataX.append(CryptoUtil.base64Encode(signXRegAcc));
            // A null integration key leaves its field out; the signature never covers it.
            if (integrationKey != null) {
                dataX.append("|");
                dataX.append(integrationKey);
            }
            // Outer ECDH layer with the server public key and the account encryption key, then
            // base64.
            String strcc = CryptoUtil.base64Encode(CryptoUtil.ecdhEncryptData(kek, dataX.toString().getBytes(), Configuration.getInstance().getServerEncPublicKey(), accountInfo.getCipherEncKey()));
            String serverResponse = super.wsBindDeviceWithAccountSuccess(accountInfo.getId(), strcc);

            String[] responseData = serverResponse.split(Pattern.quote("|"), -1);
            // A non-numeric field 0 throws NumberFormatException and becomes 20017.
            int errorCode = Integer.parseInt(responseData[0]);
            if (errorCode != 1) {
                Logger.log(Logger.ERROR, getClass(), "fn:updateBindStatus errorCode:" + errorCode);
                throw new QuaveviaException(errorCode, "Server response with error code : " + String.valueOf(errorCode));
            }
            return true;
        } catch (QuaveviaException e) {
            e.printStackTrace();
            // Coded errors also go to the Android log under the QUAVEVIA tag.
            Log.e(QUAVEVIA, e.getMessage());
            throw e;
        } catch (java.io.IOException e) {
            e.printStackTrace();
            // I/O and encoding failures map to 20026.
            Logger.log(Logger.ERROR, getClass(), "fn:bindDeviceAccountSuccess " + Utils.getStackTrace(e));
            Log.e(QUAVEVIA, e.getMessage());
            throw new QuaveviaException(20026, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            // Every other failure maps to 20017.
            Logger.log(Logger.ERROR, this.getClass(), "fn:bindDeviceAccountSuccess " + Utils.getStackTrace(e));
            Log.e(QUAVEVIA, ErrorDetails.getErrorString(20017));
            throw new QuaveviaException(20017, e.getMessage());
        } finally {
            if (kek != null) {
                // Both wipes run on success and failure alike.
                Arrays.fill(kek, (byte) 0);
            }
            if (sessionKeyTemp != null) {
                Arrays.fill(sessionKeyTemp, (byte) 0);
            }
        }
    }

    /**
     * Notifies the server that the account binding succeeded, using the default KEK.
     */
    public final Boolean updateBindStatus(final SessionInfo SessionInfo, AccountInfo accountInfo, final DeviceAuthentication deviceAuthenticator)
            throws QuaveviaException {

        // the session key is wiped together with the KEK once it has been read
        byte[] sessionKeyTemp = null;
        // Same request as the flagged overload with isUseFusionPassword unset: the kek always
        // comes from getKek(). Success is decided only by a reply code of 1; fields after field 0
        // are not read.
        byte[] kek = null;
        try {
            if (Configuration.getInstance().isValid() != true) {
                throw new Exception("Invalid configuration settings");
            }
            // The account keys sign and encrypt the request, so they must be present; failure ends
            // as 20017.
            if (!accountInfo.hasKey()) {
                throw new Exception("This account doesn''t have key");
            }
            // An empty id stops with code 1000, rethrown unchanged.
            if (accountInfo.getId() == null || accountInfo.getId().equals("")) {
                throw new QuaveviaException(1000, "Account Id can't empty");
            }
            if (SessionInfo == null || SessionInfo.getAccountId() == null || SessionInfo.getAccountId().isEmpty() || SessionInfo.getSessionKey() == null) {
                throw new Exception("Session Info is null");
            }
            final byte[] sessionKey = SessionInfo.getSessionKey();
            // Kept where the finally block can reach it, so whatever array getSessionKey returned
            // is zeroed when the call ends.
            sessionKeyTemp = sessionKey;
            final String uAccountId = SessionInfo.getAccountId();
            final String integrationKey = Configuration.getInstance().getIntegrationKey();
            // Always the no-argument kek; there is no name-based path in this overload.
            kek = deviceAuthenticator.getKek();
            StringBuilder dataX = new StringBuilder();
            // Message is base64(AES(id)) under the session key, then '|' and the account signature
            // over that base64 text.
            byte[] ccRegAcc = CryptoUtil.aesCbcCrypto(Cipher.ENCRYPT_MODE, 2, sessionKey, accountInfo.getId().getBytes());
            dataX.append(CryptoUtil.base64Encode(ccRegAcc));
            byte[] signXRegAcc = CryptoUtil.signWithKey(kek, dataX.toString().getBytes(), accountInfo.getCipherSignKey());
            dataX.append("|");
            dataX.append(CryptoUtil.base64Encode(signXRegAcc));
            // A null integration key leaves its field out; the signature never covers it.
            if (integrationKey != null) {
                dataX.append("|");
                dataX.append(integrationKey);
            }
            // Outer ECDH layer with the server public key and the account encryption key, then
            // base64.
            String strcc = CryptoUtil.base64Encode(CryptoUtil.ecdhEncryptData(kek, dataX.toString().getBytes(), Configuration.getInstance().getServerEncPublicKey(), accountInfo.getCipherEncKey()));
            String serverResponse = super.wsBindDeviceWithAccountSuccess(accountInfo.getId(), strcc);

            String[] responseData = serverResponse.split(Pattern.quote("|"), -1);
            // A non-numeric field 0 throws NumberFormatException and becomes 20017.
            int errorCode = Integer.parseInt(responseData[0]);
            if (errorCode != 1) {
                Logger.log(Logger.ERROR, getClass(), "fn:updateBindStatus errorCode:" + errorCode);
                throw new QuaveviaException(errorCode, "Server response with error code : " + String.valueOf(errorCode));
            }
            return true;
        } catch (QuaveviaException e) {
            e.printStackTrace();
            // Coded errors also go to the Android log under the QUAVEVIA tag.
            Log.e(QUAVEVIA, e.getMessage());
            throw e;
        } catch (java.io.IOException e) {
            e.printStackTrace();
            // I/O and encoding failures map to 20026.
            Logger.log(Logger.ERROR, getClass(), "fn:bindDeviceAccountSuccess " + Utils.getStackTrace(e));
            Log.e(QUAVEVIA, e.getMessage());
            throw new QuaveviaException(20026, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            // Every other failure maps to 20017.
            Logger.log(Logger.ERROR, this.getClass(), "fn:bindDeviceAccountSuccess " + Utils.getStackTrace(e));
            Log.e(QUAVEVIA, ErrorDetails.getErrorString(20017));
            throw new QuaveviaException(20017, e.getMessage());
        } finally {
            if (kek != null) {
                // Both wipes run on success and failure alike.
                Arrays.fill(kek, (byte) 0);
            }
            if (sessionKeyTemp != null) {
                Arrays.fill(sessionKeyTemp, (byte) 0);
            }
        }
    }


}

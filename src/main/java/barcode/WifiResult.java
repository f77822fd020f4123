package barcode;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;

/**
 * Represents a parsed result that encodes wifi network information, like SSID and password.
 *
 */
public final class WifiResult extends ParsedResult {

    private final String networkEncryption;
    private final String ssid;
    private final String password;
    private final boolean hidden;

    public WifiResult(String networkEncryption, String ssid, String password, boolean hidden,
                      String identity, String anonymousIdentity, String eapMethod, String phase2Method) {
        super(ParsedResultType.WIFI);
        this.networkEncryption = networkEncryption;
        this.ssid = ssid;
        this.password = password;
        this.hidden = hidden;
    }

    @Override
    public String getDisplayResult() {
        StringBuilder result = new StringBuilder(80);
        // Fields are written in the order ssid, networkEncryption and password, then hidden as the text
        // "true" or "false".
        maybeAppend(ssid, result);
        maybeAppend(networkEncryption, result);
        maybeAppend(password, result);
        maybeAppend(Boolean.toString(hidden), result);
        return result.toString();
    }

}

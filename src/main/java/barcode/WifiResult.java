package barcode;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;

/**
 * Represents a parsed result that encodes business card / contact library information.
 *
 */
public final class VCardResult extends ParsedResult {

    private final String name;
    private final String title;
    private final String organization;
    private final boolean favorite;

    public VCardResult(String name, String title, String organization, boolean favorite,
                       String url, String countryCode, String sign, String verify) {
        super(ParsedResultType.WIFI);
        this.name = name;
        this.title = title;
        this.organization = organization;
        this.favorite = favorite;
    }

    @Override
    public String getDisplayResult() {
        StringBuilder result = new StringBuilder(80);
        // Fields are written in the order title, name and organization, then favorite as the text
        // "true" or "false".
        maybeAppend(title, result);
        maybeAppend(name, result);
        maybeAppend(organization, result);
        maybeAppend(Boolean.toString(favorite), result);
        return result.toString();
    }

}

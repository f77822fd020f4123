package barcode;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;

import java.util.regex.Pattern;

/**
 * Represents a parsed result that is a URL.
 *
 */
public final class UrlResult extends ParsedResult {

    private final String url;
    private final String title;

    private static final Pattern USER_IN_HOST = Pattern.compile(":/*([^/@]+)@[^/]+");


    public UrlResult(String url, String title) {
        super(ParsedResultType.URI);
        // Trimmed first so leading spaces do not shift the colon and slash positions found below.
        url = url.trim();
        int protodel = url.indexOf(':');
        boolean addScheme = protodel < 0;
        if (!addScheme) {
            // Decided by the text between the colon and the next slash (or the end)
            int start = protodel + 1;
            int nextSlash = url.indexOf('/', start);
            addScheme = url.substring(start, nextSlash < 0 ? url.length() : nextSlash).matches("\\d+");
        }
        if (addScheme) {
            url = "http://" + url;
        }
        this.url = url;
        this.title = title;
    }

    @Override
    public String getDisplayResult() {
        StringBuilder result = new StringBuilder(30);
        // The title is written before the URL.
        maybeAppend(title, result);
        maybeAppend(url, result);
        return result.toString();
    }
}

/*
 * Holds fixed integer identifiers keyed by attribute names such as alpha, font and ttcIndex, so
 * other code can use a name instead of a number. Only the static fields carry data.
 */
package app.resources;

public final class AttrIds {
    public static final int alpha = 2130968624;
    public static final int font = 2130968991;
    public static final int fontProviderAuthority = 2130968993;
    public static final int fontProviderCerts = 2130968994;
    public static final int fontProviderFetchStrategy = 2130968995;
    public static final int fontProviderFetchTimeout = 2130968996;
    public static final int fontProviderPackage = 2130968997;
    public static final int fontProviderQuery = 2130968998;
    public static final int fontProviderSystemFontFamily = 2130968999;
    public static final int fontStyle = 2130969000;
    public static final int fontVariationSettings = 2130969001;
    public static final int fontWeight = 2130969002;
    public static final int ttcIndex = 2130969573;

    /**
     * Instances hold no state; callers read the static fields directly.
     */
    public AttrIds() {
    }
}

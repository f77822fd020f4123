package barcode;

/**
 * Represents a parsed result that encodes business card / contact library information.
 *
 */
public final class VCardResult extends m_2 {

    private final String name;
    private final String title;
    private final String organization;
    private final boolean favorite;

    public VCardResult(String name, String title, String organization, boolean favorite,
                       String url, String countryCode, String sign, String verify) {
        super(10);
        this.name = name;
        this.title = title;
        this.organization = organization;
        this.favorite = favorite;
    }

    @Override
    public String a() {
        StringBuilder result = new StringBuilder(80);
        // Fields are written in the order title, name and organization, then favorite as the text
        // "true" or "false".
        m_2.c(title, result);
        m_2.c(name, result);
        m_2.c(organization, result);
        m_2.c(Boolean.toString(favorite), result);
        return result.toString();
    }

}

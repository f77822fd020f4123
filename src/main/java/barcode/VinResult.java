/*
 * Holds the sections of a VIN validated by VinParser and renders them as two lines of text.
 */
package barcode;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;

/**
 * Represents a parsed result that encodes a VIN (vehicle identification number).
 *
 */
public final class VinResult extends ParsedResult {

    private final String wmi;     // 3 characters (1-3)
    private final String vds;     // 6 characters (4-9)
    private final String vis;     // 8 characters (10-17)
    /**
     * Full four-digit year decoded from the tenth character.
     */
    private final int modelYear;
    private final char plantCode;
    /**
     * The last six characters of the VIN.
     */
    private final String sequentialNumber;
    private final String region;

    public VinResult(String vin,
                     String wmi,
                     String vds,
                     String vis,
                     String region,
                     String vehicleAttributes,
                     int modelYear,
                     char plantCode,
                     String sequentialNumber) {
        super(ParsedResultType.VIN);
        this.wmi = wmi;
        this.vds = vds;
        this.vis = vis;
        this.region = region;
        this.modelYear = modelYear;
        this.plantCode = plantCode;
        this.sequentialNumber = sequentialNumber;
    }

    @Override
    public String getDisplayResult() {
        // For 1M8GDM9AXKP042788 this gives "1M8 GDM9AX KP042788" and then "US 1989 P 042788", each
        // line ending in a newline. With no region, the second line starts at the year.
        StringBuilder result = new StringBuilder(50);
        result.append(wmi).append(' ').append(vds).append(' ');
        result.append(vis).append('\n');
        if (region != null) {
            result.append(region).append(' ');
        }
        result.append(modelYear).append(' ');
        result.append(plantCode).append(' ');
        result.append(sequentialNumber).append('\n');
        return result.toString();
    }
}

/*
 * Recognises a vehicle identification number in a CODE_39 barcode and splits it into a VinResult.
 * After I, O and Q are removed and the text is trimmed, it must be exactly 17 upper-case letters
 * or digits. It must also pass the weighted check digit at position 9, and its tenth character
 * must be in the model-year table; any failure returns null. Valid text is cut into manufacturer,
 * descriptor and identifier sections, a region from the first two characters, a model year, a
 * plant code and a serial part.
 */
package barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Detects a result that is likely a vehicle identification number.
 *
 */
public final class VinParser extends ResultParser {

    /**
     * Used with matches(), so the whole cleaned text must be exactly 17 characters long.
     */
    private static final Pattern VIN_PATTERN = Pattern.compile("[A-Z0-9]{17}");
    private static final Pattern IOQ = Pattern.compile("[IOQ]");


    @Override
    public ParsedResult parse(Result result) {
        if (result.getBarcodeFormat() != BarcodeFormat.CODE_39) {
            return null;
        }

        String rawText = result.getText();

        // Scrub out common misreads.
        String normalizedRawText = IOQ.matcher(rawText).replaceAll("");
        // Removal runs before trimming and matching, so a read with stray I, O or Q letters
        // anywhere still passes if 17 valid characters remain.
        normalizedRawText = normalizedRawText.trim();

        Matcher m = VIN_PATTERN.matcher(normalizedRawText);
        if (!m.matches()) {
            return null;
        }
        String rawVin = m.group();

        int weightedTotal = 0;
        try {
            for (int i = 0; i < rawVin.length(); i++) {
                int position = i + 1;
                int weight;
                // Weights run from 8 down to 2 for positions 1-7, 10 for position 8, 0 for the
                // check digit at position 9, and from 9 down to 2 for positions 10-17.
                if (position > 0 && position <= 7) {
                    weight = 9 - position;
                } else if (position == 8) {
                    weight = 10;
                } else if (position == 9) {
                    weight = 0;
                } else if (position >= 10 && position <= 17) {
                    weight = 19 - position;
                } else {
                    throw new IllegalArgumentException(); // should never happen
                }
                char c = rawVin.charAt(i);
                int transliterated;
                // Letters map to numbers in three runs: A-I to 1-9, J-R to 1-9 and S-Z to 2-9.
                // Digits keep their own value.
                if (c >= 'A' && c <= 'I') {
                    transliterated = (1 + c - 'A');
                } else if (c >= 'J' && c <= 'R') {
                    transliterated = (1 + c - 'J');
                } else if (c >= 'S' && c <= 'Z') {
                    transliterated = (2 + c - 'S');
                } else if (c >= '0' && c <= '9') {
                    transliterated = (c - '0');
                } else {
                    throw new IllegalArgumentException(); // should never happen
                }
                weightedTotal += transliterated * weight;
            }

            char checkDigit = rawVin.charAt(8);
            char expectedCheckDigit;
            // For 1M8GDM9AXKP042788 the weighted total is 351, and 351 % 11 is 10, so the expected
            // check digit is 'X', which matches position 9. A remainder from 0 to 9 becomes that
            // digit character.
            int remainder = weightedTotal % 11;
            if (remainder < 10) {
                expectedCheckDigit = (char) ('0' + remainder);
            } else if (remainder == 10) {
                expectedCheckDigit = 'X';
            } else {
                throw new IllegalArgumentException(); // should never happen
            }

            if (checkDigit != expectedCheckDigit) {
                return null;
            }
            // The descriptor section includes the check digit, while vehicleAttributes stops just
            // before it.
            String wmi = rawVin.substring(0, 3);
            String vds = rawVin.substring(3, 9);
            String vis = rawVin.substring(9, 17);
            String region = getCountryCode(wmi);
            String vehicleAttributes = rawVin.substring(3, 8);
            int modelYear;
            char modelYearChar = rawVin.charAt(9);
            // Years come from the tenth character by a fixed table: E-H 1984-1987, J-N 1988-1992,
            // P 1993, R-T 1994-1996, V-Y 1997-2000, 1-9 2001-2009 and A-D 2010-2013. Any other
            // character, such as 0, U or Z, rejects the VIN. In the example, 'K' gives 1989.
            if (modelYearChar >= 'E' && modelYearChar <= 'H') {
                modelYear = 1984 + (modelYearChar - 'E');
            } else if (modelYearChar >= 'J' && modelYearChar <= 'N') {
                modelYear = 1988 + (modelYearChar - 'J');
            } else if (modelYearChar == 'P') {
                modelYear = 1993;
            } else if (modelYearChar >= 'R' && modelYearChar <= 'T') {
                modelYear = 1994 + (modelYearChar - 'R');
            } else if (modelYearChar >= 'V' && modelYearChar <= 'Y') {
                modelYear = 1997 + (modelYearChar - 'V');
            } else if (modelYearChar >= '1' && modelYearChar <= '9') {
                modelYear = 2001 + (modelYearChar - '1');
            } else if (modelYearChar >= 'A' && modelYearChar <= 'D') {
                modelYear = 2010 + (modelYearChar - 'A');
            } else {
                throw new IllegalArgumentException();
            }
            char plantCode = rawVin.charAt(10);
            // The last six characters, positions 12-17.
            String sequentialNumber = rawVin.substring(11);
            return new VinResult(rawVin, wmi, vds, vis, region, vehicleAttributes, modelYear, plantCode, sequentialNumber);
        } catch (IllegalArgumentException iae) {
            // Not a valid VIN
        }
        return null;
    }

    /**
     * Approximates conversion of ISO 3779 World Manufacturer Identifier code to ISO 3166 country code.
     */
    private static String getCountryCode(CharSequence wmi) {
        // The first character picks a code. For most letters the second character must also fall
        // in a range, compared by character code, and any miss falls through to null.
        char first = wmi.charAt(0);
        char second = wmi.charAt(1);
        switch (first) {
            case '1':
            case '4':
            case '5':
                return "US";
            case '2':
                return "CA";
            case '3':
                if (second >= 'A' && second <= 'W') {
                    return "MX";
                }
                break;
            case '9':
                if ((second >= 'A' && second <= 'E') || (second >= '3' && second <= '9')) {
                    return "BR";
                }
                break;
            case 'J':
                if (second >= 'A' && second <= 'T') {
                    return "JP";
                }
                break;
            case 'K':
                if (second >= 'L' && second <= 'R') {
                    return "KO";
                }
                break;
            case 'L':
                return "CN";
            case 'M':
                if (second >= 'A' && second <= 'E') {
                    return "IN";
                }
                break;
            case 'S':
                if (second >= 'A' && second <= 'M') {
                    return "UK";
                }
                if (second >= 'N' && second <= 'T') {
                    return "DE";
                }
                break;
            case 'V':
                if (second >= 'F' && second <= 'R') {
                    return "FR";
                }
                if (second >= 'S' && second <= 'W') {
                    return "ES";
                }
                break;
            case 'W':
                return "DE";
            case 'X':
                if (second == '0' || (second >= '3' && second <= '9')) {
                    return "RU";
                }
                break;
            case 'Z':
                if (second >= 'A' && second <= 'R') {
                    return "IT";
                }
                break;
        }
        return null;
    }

}

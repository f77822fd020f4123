/*
 * Round-trip checks for barcode pieces: VIN and URL result parsing, a PDF417 detector and an Aztec
 * reader. The detector and reader tests render writer output into bitmaps through the image
 * helper.
 */
package barcode;

import static org.junit.Assert.*;

import app.aztec.AztecReader;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.aztec.AztecWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.pdf417.PDF417Writer;
import com.google.zxing.pdf417.detector.Detector;
import finder.pattern.BarcodeDetector;
import finder.pattern.DetectorResult;
import org.junit.Test;

public class BarcodeCopiesTest {

    /**
     * Turns a BitMatrix into a binarized image. Set bits become opaque black and clear bits white,
     * in row-major order (width 200, index 405 gives x = 5, y = 2).
     */
    private static BinaryBitmap image(BitMatrix m) {
        int w = m.getWidth();
        int[] px = new int[w * m.getHeight()];
        for (int i = 0; i < px.length; i++) px[i] = m.get(i % w, i / w) ? 0xFF000000 : 0xFFFFFFFF;
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, m.getHeight(), px)));
    }

    @Test
    public void vinParsedFromCode39Only() {
        String vin = "1M8GDM9AXKP042788";
        // A Code 39 result yields the 17 characters split into groups of 3, 6 and 8 on the first
        // line, with derived fields on the second. The same text as QR_CODE yields null, so the
        // parser goes by the barcode format.
        assertEquals("1M8 GDM9AX KP042788\nUS 1989 P 042788\n",
                new VinParser().parse(new Result(vin, null, null, BarcodeFormat.CODE_39)).getDisplayResult());
        assertNull(new VinParser().parse(new Result(vin, null, null, BarcodeFormat.QR_CODE)));
    }

    @Test
    public void uriDisplayTextAddsSchemeBeforePort() {
        assertEquals("Home\nhttp://example.com:8080/a", new UrlResult(" example.com:8080/a ", "Home").getDisplayResult());
        assertEquals("mailto:x@y.z", new UrlResult("mailto:x@y.z", null).getDisplayResult());
    }

    @Test
    public void pdf417DetectorFindsRenderedSymbol() throws Exception {
        BinaryBitmap img = image(new PDF417Writer().encode("PDF417 copy", BarcodeFormat.PDF_417, 400, 200));
        // Exactly one symbol must be found, and its corner points must equal those the library's
        // own Detector returns for the same image.
        DetectorResult found = BarcodeDetector.detect(img, false);
        assertEquals(1, found.getPoints().size());
        assertArrayEquals(Detector.detect(img, null, false).getPoints().get(0), found.getPoints().get(0));
    }

    @Test
    public void aztecReaderDecodesRenderedCode() throws Exception {
        BitMatrix code = new AztecWriter().encode("Aztec copy 123", BarcodeFormat.AZTEC, 200, 200);
        // The reader must decode the writer's output back to the same text and report the AZTEC
        // format.
        Result r = new AztecReader().decode(image(code));
        assertEquals("Aztec copy 123", r.getText());
        assertEquals(BarcodeFormat.AZTEC, r.getBarcodeFormat());
    }
}

package app.qrcode;

import static org.junit.Assert.assertEquals;

import com.google.zxing.qrcode.encoder.ByteMatrix;
import org.junit.Test;

public class MaskPenaltyTest {

    @Test
    public void rulesScoreKnownMatrix() {
        String[] rows = {"1011101", "0000000", "0000001", "0000001", "0000001", "0000000", "0000001", "0000000"};
        ByteMatrix m = new ByteMatrix(7, rows.length);
        for (int y = 0; y < rows.length; y++) for (int x = 0; x < 7; x++) m.set(x, y, rows[y].charAt(x) - '0');
        // rows: runs of 7,6,6,6,7,6,7 -> 5+4+4+4+5+4+5 = 31; columns: runs of 7,8,7,7,7,8 -> 5+6+5+5+5+6 = 32
        assertEquals(63, MaskPenalty.runPenalty(m));
        // row 0 and column 6 each hold 1011101 with nothing before it (clipped range counts as light)
        assertEquals(80, MaskPenalty.patternPenalty(m));
    }
}

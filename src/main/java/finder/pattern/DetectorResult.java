/*
 * Holds the bit matrix that was searched, possibly the rotated copy, together with the list of
 * eight-point candidate arrays found in it, returning both unchanged.
 */
package finder.pattern;

import com.google.zxing.ResultPoint;

import java.util.List;

import com.google.zxing.common.BitMatrix;

public final class DetectorResult
{
    private final BitMatrix bits;
    private final List<ResultPoint[]> points;

    public DetectorResult(BitMatrix bitMatrix, List<ResultPoint[]> list)
    {
        bits = bitMatrix;
        points = list;
    }

    public final BitMatrix getBits()
    {
        return bits;
    }

    public final List<ResultPoint[]> getPoints()
    {
        return points;
    }
}

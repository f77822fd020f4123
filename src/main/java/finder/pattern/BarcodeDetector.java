package finder.pattern;

import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitMatrix;

/**
 * Searches the matrix for start and stop guard patterns and collects one group of eight points for
 * each match.
 */
public final class BarcodeDetector
{
    /**
     * Relative run widths of the start pattern, 17 modules in total. The first run is counted
     * where the matrix call returns true.
     */
    private static final int[] START_PATTERN = {
        8, 1, 1, 1, 1, 1, 1, 3
    };
    /**
     * Relative run widths of the stop pattern, 18 modules in total.
     */
    private static final int[] STOP_PATTERN = {
        7, 1, 1, 3, 1, 1, 1, 2, 1
    };
    /**
     * Target slots for findSidePatterns' four results from the start pattern: top-left 0,
     * top-right 4, bottom-left 1, bottom-right 5.
     */
    private static final int[] LEFT_ORDER = {
        0, 4, 1, 5
    };
    /**
     * Target slots for the stop pattern's results: top-left 6, top-right 2, bottom-left 7,
     * bottom-right 3.
     */
    private static final int[] RIGHT_ORDER = {
        6, 2, 7, 3
    };

    /**
     * Scales the pattern (ai1) to the measured counters (ai) and returns the mean deviation per
     * pixel. It returns infinity when any single run is off by more than f units. Both arrays are
     * read up to ai.length. Example: counters 16,2,2,2,2,2,2,6 (34 pixels) against the start
     * pattern give a unit of 2.0 pixels, a per-run limit of 1.6 and a result of 0.
     */
    private static float patternVariance(int ai[], int ai1[], float f)
    {
        int i = ai.length;
        int j = 0;
        int k = 0;
        for(int l = 0; l < i; l++)
        {
            j += ai[l];
            k += ai1[l];
        }

        // Fewer pixels than modules would make a module narrower than one pixel.
        if(j < k)
            return (1.0F / 0.0F);
        float f1 = (float) j / (float) k;
        float f2 = 0.0F;
        float f3 = f * f1;
        for(int i1 = 0; i1 < i; i1++)
        {
            int j1 = ai[i1];
            float f4 = (float) ai1[i1] * f1;
            float f5 = j1;
            float f6;
            if(f5 > f4)
                f6 = f5 - f4;
            else
                f6 = f4 - f5;
            if(f6 > f3)
                return (1.0F / 0.0F);
            f2 += f6;
        }

        // Dividing by the pixel count keeps the score independent of the pattern's size.
        return f2 / (float) j;
    }

    /**
     * Scans row j from column i up to column k (exclusive) for runs matching ai. The counters in
     * ai1 are reset here and must be as long as ai. Returns the start and end columns, or null.
     */
    private static int[] findGuardPattern(BitMatrix bitMatrix, int i, int j, int k, boolean flag, int ai[], int ai1[])
    {
        Arrays.fill(ai1, 0, ai1.length, 0);
        int l = 0;
        // step back over at most three set pixels before the start column
        while(bitMatrix.get(i, j) && i > 0 && l++ < 3)
        {
            i--;
        }
        int j1 = ai.length;
        int k1 = 0;
        l = i;
        do
        {
            if(l >= k)
                break;
            if(bitMatrix.get(l, j) ^ flag)
            {
                ai1[k1]++;
            } else
            {
                // All runs are counted, so the window is tested before the next run starts.
                if(k1 == j1 - 1)
                {
                    if(patternVariance(ai1, ai, 0.8F) < 0.42F)
                        return (new int[] {
                            i, l
                        });
                    i += ai1[0] + ai1[1];
                    // Dropping two runs keeps the window starting on the same colour, because runs
                    // alternate.
                    System.arraycopy(ai1, 2, ai1, 0, k1 - 1);
                    ai1[k1 - 1] = 0;
                    ai1[k1] = 0;
                    k1--;
                } else
                {
                    k1++;
                }
                ai1[k1] = 1;
                flag = !flag;
            }
            l++;
        } while(true);
        // The row ended while the last run was still open, so the end is the last column scanned.
        if(k1 == j1 - 1 && patternVariance(ai1, ai, 0.8F) < 0.42F)
            return (new int[] {
                i, l - 1
            });
        else
            return null;
    }

    /**
     * Scans rows from k toward limit i, and columns from l toward limit j. Returns the top start,
     * top end, bottom start and bottom end, or four nulls if the pattern spans fewer than 10 rows.
     */
    private static ResultPoint[] findSidePatterns(BitMatrix bitMatrix, int i, int j, int k, int l, int ai[])
    {
        boolean flag = false;
        ResultPoint apatternpoint[] = new ResultPoint[4];
        int ai1[] = new int[ai.length];
        int i1 = k;
        while(i1 < i)
        {
            int ai2[] = findGuardPattern(bitMatrix, l, i1, j, false, ai, ai1);
            if(ai2 != null)
            {
                // move up while the pattern is still found
                while(i1 > 0)
                {
                    i1--;
                    int ai3[] = findGuardPattern(bitMatrix, l, i1, j, false, ai, ai1);
                    if(ai3 != null)
                    {
                        ai2 = ai3;
                    } else
                    {
                        i1++;
                        break;
                    }
                }

                float f = i1;
                ResultPoint patternpoint = new ResultPoint(ai2[0], f);
                apatternpoint[0] = patternpoint;
                ResultPoint patternpoint1 = new ResultPoint(ai2[1], f);
                apatternpoint[1] = patternpoint1;
                flag = true;
                break;
            }
            // Only every fifth row is probed; the upward walk above then finds the exact top row.
            i1 += 5;
        }
        // When nothing was found, i1 is at least i, so the height check below clears the already
        // empty array.
        int k1 = i1 + 1;
        if(flag)
        {
            int ai4[] = {
                (int)apatternpoint[0].getX(), (int)apatternpoint[1].getX()
            };
            l = 0;
            // follow the pattern downwards, tolerating a few rows without a match
            while(k1 < i) 
            {
                int ai5[] = findGuardPattern(bitMatrix, ai4[0], k1, j, false, ai, ai1);
                // Both edges must stay within 5 pixels of the previous row, so a different pattern
                // elsewhere in the row is not followed.
                if(ai5 != null && Math.abs(ai4[0] - ai5[0]) < 5 && Math.abs(ai4[1] - ai5[1]) < 5)
                {
                    ai4 = ai5;
                    l = 0;
                    k1++;
                } else
                {
                    // Up to 26 consecutive misses are skipped. The 27th miss stops the walk.
                    if(l > 25)
                        break;
                    l++;
                    k1++;
                }
            }
            // This undoes the trailing misses, so k1 ends on the last row that matched.
            k1 -= l + 1;
            float f = k1;
            ResultPoint patternpoint2 = new ResultPoint(ai4[0], f);
            apatternpoint[2] = patternpoint2;
            ResultPoint patternpoint3 = new ResultPoint(ai4[1], f);
            apatternpoint[3] = patternpoint3;
        }
        if(k1 - i1 < 10)
            Arrays.fill(apatternpoint, null);
        return apatternpoint;
    }

    /**
     * flag = false stops after the first group. Slots stay null for a side that was not found.
     */
    private static List<ResultPoint[]> findCandidates(boolean flag, BitMatrix bitMatrix)
    {
        boolean flag1 = false;
        List list = new ArrayList<ResultPoint[]>();
        int i = 0;
        int j = 0;
        while(i < bitMatrix.getHeight())
        {
            int l = bitMatrix.getHeight();
            int i1 = bitMatrix.getWidth();
            ResultPoint apatternpoint[] = new ResultPoint[8];
            ResultPoint apatternpoint1[] = findSidePatterns(bitMatrix, l, i1, i, j, START_PATTERN);
            int ai[] = LEFT_ORDER;
            for(int j1 = 0; j1 < ai.length; j1++)
                apatternpoint[ai[j1]] = apatternpoint1[j1];

            int l1 = i;
            // The stop search starts from the row and column taken from slot 4 of the start
            // pattern.
            if(apatternpoint[4] != null)
            {
                j = (int)apatternpoint[4].getX();
                l1 = (int)apatternpoint[4].getY();
            }
            apatternpoint1 = findSidePatterns(bitMatrix, l, i1, l1, j, STOP_PATTERN);
            int ai1[] = RIGHT_ORDER;
            for(int k1 = 0; k1 < ai1.length; k1++)
                apatternpoint[ai1[k1]] = apatternpoint1[k1];

            // Neither start top-left nor stop bottom-right was found in this region.
            if(apatternpoint[0] == null && apatternpoint[3] == null)
            {
                // A region with no earlier hit ends the whole search.
                if(!flag1)
                    break;
                // continue below the lowest candidate found so far
                Iterator iterator = list.iterator();
                while(iterator.hasNext())
                {
                    ResultPoint apatternpoint2[] = (ResultPoint[])iterator.next();
                    if(apatternpoint2[1] != null)
                        i = (int)Math.max(i, apatternpoint2[1].getY());
                    if(apatternpoint2[3] != null)
                        i = Math.max(i, (int)apatternpoint2[3].getY());
                }
                // The search resumes 5 rows below the largest bottom row collected.
                i += 5;
                j = 0;
                flag1 = false;
                continue;
            }
            list.add(apatternpoint);
            if(!flag)
                break;
            flag1 = true;
            float f;
            // The next pass starts from slot 2, or from slot 4 when slot 2 is null.
            if(apatternpoint[2] != null)
            {
                j = (int)apatternpoint[2].getX();
                f = apatternpoint[2].getY();
            } else
            {
                j = (int)apatternpoint[4].getX();
                f = apatternpoint[4].getY();
            }
            i = (int)f;
        }
        return list;
    }

    public static DetectorResult detect(BinaryBitmap binarybitmap, boolean flag)
        throws NotFoundException
    {
        BitMatrix bitMatrix = binarybitmap.getBlackMatrix();
        List list = findCandidates(flag, bitMatrix);
        // nothing found: search again on a transformed copy of the matrix
        if(list.isEmpty())
        {
            bitMatrix = bitMatrix.clone();
            bitMatrix.rotate180();
            list = findCandidates(flag, bitMatrix);
        }
        // The points belong to whichever matrix produced the list, which is the transformed copy
        // after a retry.
        return new DetectorResult(bitMatrix, list);
    }
}

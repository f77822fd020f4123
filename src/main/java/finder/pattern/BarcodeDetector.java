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
     * Scales the pattern to the measured counters and returns the mean deviation per
     * pixel. It returns infinity when any single run is off by more than maxIndividualVariance units. Both arrays are
     * read up to counters.length. Example: counters 16,2,2,2,2,2,2,6 (34 pixels) against the start
     * pattern give a unit of 2.0 pixels, a per-run limit of 1.6 and a result of 0.
     */
    private static float patternVariance(int counters[], int pattern[], float maxIndividualVariance)
    {
        int numCounters = counters.length;
        int total = 0;
        int patternLength = 0;
        for(int i = 0; i < numCounters; i++)
        {
            total += counters[i];
            patternLength += pattern[i];
        }

        // Fewer pixels than modules would make a module narrower than one pixel.
        if(total < patternLength)
            return Float.POSITIVE_INFINITY;
        float unitBarWidth = (float) total / patternLength;
        float totalVariance = 0.0F;
        float maxVariance = maxIndividualVariance * unitBarWidth;
        for(int x = 0; x < numCounters; x++)
        {
            int counter = counters[x];
            float scaledPattern = pattern[x] * unitBarWidth;
            float variance;
            if(counter > scaledPattern)
                variance = counter - scaledPattern;
            else
                variance = scaledPattern - counter;
            if(variance > maxVariance)
                return Float.POSITIVE_INFINITY;
            totalVariance += variance;
        }

        // Dividing by the pixel count keeps the score independent of the pattern's size.
        return totalVariance / total;
    }

    /**
     * Scans the row from column patternStart up to column width (exclusive) for runs matching pattern. The counters
     * are reset here and must be as long as pattern. Returns the start and end columns, or null.
     */
    private static int[] findGuardPattern(BitMatrix bitMatrix, int patternStart, int row, int width, boolean isWhite, int pattern[], int counters[])
    {
        Arrays.fill(counters, 0, counters.length, 0);
        int pixelDrift = 0;
        // step back over at most three set pixels before the start column
        while(bitMatrix.get(patternStart, row) && patternStart > 0 && pixelDrift++ < 3)
        {
            patternStart--;
        }
        int patternLength = pattern.length;
        int counterPosition = 0;
        int x = patternStart;
        do
        {
            if(x >= width)
                break;
            if(bitMatrix.get(x, row) ^ isWhite)
            {
                counters[counterPosition]++;
            } else
            {
                // All runs are counted, so the window is tested before the next run starts.
                if(counterPosition == patternLength - 1)
                {
                    if(patternVariance(counters, pattern, 0.8F) < 0.42F)
                        return (new int[] {
                            patternStart, x
                        });
                    patternStart += counters[0] + counters[1];
                    // Dropping two runs keeps the window starting on the same colour, because runs
                    // alternate.
                    System.arraycopy(counters, 2, counters, 0, counterPosition - 1);
                    counters[counterPosition - 1] = 0;
                    counters[counterPosition] = 0;
                    counterPosition--;
                } else
                {
                    counterPosition++;
                }
                counters[counterPosition] = 1;
                isWhite = !isWhite;
            }
            x++;
        } while(true);
        // The row ended while the last run was still open, so the end is the last column scanned.
        if(counterPosition == patternLength - 1 && patternVariance(counters, pattern, 0.8F) < 0.42F)
            return (new int[] {
                patternStart, x - 1
            });
        else
            return null;
    }

    /**
     * Scans rows from startRow toward limit height, and columns from startColumn toward limit width. Returns the top start,
     * top end, bottom start and bottom end, or four nulls if the pattern spans fewer than 10 rows.
     */
    private static ResultPoint[] findSidePatterns(BitMatrix bitMatrix, int height, int width, int startRow, int startColumn, int pattern[])
    {
        boolean found = false;
        ResultPoint result[] = new ResultPoint[4];
        int counters[] = new int[pattern.length];
        while(startRow < height)
        {
            int loc[] = findGuardPattern(bitMatrix, startColumn, startRow, width, false, pattern, counters);
            if(loc != null)
            {
                // move up while the pattern is still found
                while(startRow > 0)
                {
                    startRow--;
                    int rowAboveLoc[] = findGuardPattern(bitMatrix, startColumn, startRow, width, false, pattern, counters);
                    if(rowAboveLoc != null)
                    {
                        loc = rowAboveLoc;
                    } else
                    {
                        startRow++;
                        break;
                    }
                }

                result[0] = new ResultPoint(loc[0], startRow);
                result[1] = new ResultPoint(loc[1], startRow);
                found = true;
                break;
            }
            // Only every fifth row is probed; the upward walk above then finds the exact top row.
            startRow += 5;
        }
        // When nothing was found, startRow is at least height, so the height check below clears the already
        // empty array.
        int stopRow = startRow + 1;
        if(found)
        {
            int previousRowLoc[] = {
                (int)result[0].getX(), (int)result[1].getX()
            };
            int skippedRowCount = 0;
            // follow the pattern downwards, tolerating a few rows without a match
            while(stopRow < height) 
            {
                int loc[] = findGuardPattern(bitMatrix, previousRowLoc[0], stopRow, width, false, pattern, counters);
                // Both edges must stay within 5 pixels of the previous row, so a different pattern
                // elsewhere in the row is not followed.
                if(loc != null && Math.abs(previousRowLoc[0] - loc[0]) < 5 && Math.abs(previousRowLoc[1] - loc[1]) < 5)
                {
                    previousRowLoc = loc;
                    skippedRowCount = 0;
                    stopRow++;
                } else
                {
                    // Up to 26 consecutive misses are skipped. The 27th miss stops the walk.
                    if(skippedRowCount > 25)
                        break;
                    skippedRowCount++;
                    stopRow++;
                }
            }
            // This undoes the trailing misses, so stopRow ends on the last row that matched.
            stopRow -= skippedRowCount + 1;
            result[2] = new ResultPoint(previousRowLoc[0], stopRow);
            result[3] = new ResultPoint(previousRowLoc[1], stopRow);
        }
        if(stopRow - startRow < 10)
            Arrays.fill(result, null);
        return result;
    }

    /**
     * multiple = false stops after the first group. Slots stay null for a side that was not found.
     */
    private static List<ResultPoint[]> findCandidates(boolean multiple, BitMatrix bitMatrix)
    {
        boolean foundBarcodeInRow = false;
        List candidates = new ArrayList<ResultPoint[]>();
        int row = 0;
        int column = 0;
        while(row < bitMatrix.getHeight())
        {
            int height = bitMatrix.getHeight();
            int width = bitMatrix.getWidth();
            ResultPoint vertices[] = new ResultPoint[8];
            ResultPoint sidePoints[] = findSidePatterns(bitMatrix, height, width, row, column, START_PATTERN);
            for(int i = 0; i < LEFT_ORDER.length; i++)
                vertices[LEFT_ORDER[i]] = sidePoints[i];

            int stopSearchRow = row;
            // The stop search starts from the row and column taken from slot 4 of the start
            // pattern.
            if(vertices[4] != null)
            {
                column = (int)vertices[4].getX();
                stopSearchRow = (int)vertices[4].getY();
            }
            sidePoints = findSidePatterns(bitMatrix, height, width, stopSearchRow, column, STOP_PATTERN);
            for(int i = 0; i < RIGHT_ORDER.length; i++)
                vertices[RIGHT_ORDER[i]] = sidePoints[i];

            // Neither start top-left nor stop bottom-right was found in this region.
            if(vertices[0] == null && vertices[3] == null)
            {
                // A region with no earlier hit ends the whole search.
                if(!foundBarcodeInRow)
                    break;
                // continue below the lowest candidate found so far
                Iterator iterator = candidates.iterator();
                while(iterator.hasNext())
                {
                    ResultPoint candidate[] = (ResultPoint[])iterator.next();
                    if(candidate[1] != null)
                        row = (int)Math.max(row, candidate[1].getY());
                    if(candidate[3] != null)
                        row = Math.max(row, (int)candidate[3].getY());
                }
                // The search resumes 5 rows below the largest bottom row collected.
                row += 5;
                column = 0;
                foundBarcodeInRow = false;
                continue;
            }
            candidates.add(vertices);
            if(!multiple)
                break;
            foundBarcodeInRow = true;
            float nextRow;
            // The next pass starts from slot 2, or from slot 4 when slot 2 is null.
            if(vertices[2] != null)
            {
                column = (int)vertices[2].getX();
                nextRow = vertices[2].getY();
            } else
            {
                column = (int)vertices[4].getX();
                nextRow = vertices[4].getY();
            }
            row = (int)nextRow;
        }
        return candidates;
    }

    public static DetectorResult detect(BinaryBitmap image, boolean multiple)
        throws NotFoundException
    {
        BitMatrix bitMatrix = image.getBlackMatrix();
        List candidates = findCandidates(multiple, bitMatrix);
        // nothing found: search again on a transformed copy of the matrix
        if(candidates.isEmpty())
        {
            bitMatrix = bitMatrix.clone();
            bitMatrix.rotate180();
            candidates = findCandidates(multiple, bitMatrix);
        }
        // The points belong to whichever matrix produced the list, which is the transformed copy
        // after a retry.
        return new DetectorResult(bitMatrix, candidates);
    }
}

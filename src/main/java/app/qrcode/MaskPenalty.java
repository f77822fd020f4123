/*
 * Scores a QR code matrix for two mask penalties: long runs of one colour, and finder-like
 * patterns. Both static methods read the matrix's byte array directly, where 1 is dark and 0 is
 * light. Each returns a plain penalty sum that callers can add to other scores.
 */
package app.qrcode;

import com.google.zxing.qrcode.encoder.ByteMatrix;

final class MaskPenalty {

    // Penalty for runs of five or more same-colored modules, in rows and columns.
    static int runPenalty(ByteMatrix matrix) {
        return runPenaltyAxis(matrix, true) + runPenaltyAxis(matrix, false);
    }

    /**
     * When horizontal is true, i walks rows and j walks columns of arr[y][x]; otherwise the roles
     * swap. A run of n modules with n of 5 or more adds n - 2; for example, a run of 7 adds 7 - 5
     * + 3 = 5.
     */
    private static int runPenaltyAxis(ByteMatrix matrix, boolean horizontal) {
        int width = horizontal ? matrix.getHeight() : matrix.getWidth();
        int height = horizontal ? matrix.getWidth() : matrix.getHeight();
        byte[][] arr = matrix.getArray();
        int penalty = 0;
        for (int i = 0; i < width; i++) {
            // -1 matches neither 0 nor 1, so the first module of each line starts a new run of
            // length 1.
            byte reference = -1;
            int runLength = 0;
            for (int j = 0; j < height; j++) {
                byte value = horizontal ? arr[i][j] : arr[j][i];

                if (value == reference) {
                    ++runLength;
                } else {
                    if (runLength >= 5) {
                        penalty += runLength - 5 + 3;
                    }
                    reference = value;
                    runLength = 1;
                }
            }

            // Counts a run that reaches the end of the line, which the in-loop check never
            // flushes.
            if (runLength >= 5) {
                penalty += runLength - 5 + 3;
            }
        }
        return penalty;
    }

    /**
     * Counts the 1:1:3:1:1 finder-like patterns that have four light modules on one side, in rows and columns.
     *
     * @param matrix the matrix to be scanned
     * @return the number of occurrences times 40
     */
    static int patternPenalty(ByteMatrix matrix) {
        byte[][] arr = matrix.getArray();
        final int width = matrix.getWidth();
        final int height = matrix.getHeight();
        int count = 0;
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                byte[] row = arr[i];

                // Matches dark, light, dark, dark, dark, light, dark at j to j+6. The pattern
                // counts only if the four modules before it or the four after it are all light.
                boolean condition1 = j + 6 < width && row[j] == 1 && row[j + 1] == 0 && row[j + 2] == 1 && row[j + 3] == 1 && row[j + 4] == 1 && row[j + 5] == 0 && row[j + 6] == 1;
                if (condition1 && (isLightRange(row, j - 4, j) || isLightRange(row, j + 7, j + 11))) {
                    ++count;
                }
                boolean condition2 = i + 6 < height && arr[i][j] == 1 && arr[i + 1][j] == 0 && arr[i + 2][j] == 1 && arr[i + 3][j] == 1 && arr[i + 4][j] == 1 && arr[i + 5][j] == 0 && arr[i + 6][j] == 1;
                if (condition2 && (isLightColumnRange(arr, j, i - 4, i) || isLightColumnRange(arr, j, i + 7, i + 11))) {
                    ++count;
                }
            }
        }
        // For example, three matching patterns give 3 * 40 = 120.
        return count * 40;
    }

    /**
     * The range is clipped to the row, so positions outside the matrix count as light. For
     * example, a pattern starting at j = 2 checks only indexes 0 and 1 on its left.
     */
    private static boolean isLightRange(byte[] bytes, int rangeBegin, int rangeEnd) {
        rangeBegin = Math.max(rangeBegin, 0);
        rangeEnd = Math.min(rangeEnd, bytes.length);
        for (int i = rangeBegin; i < rangeEnd; ++i) {
            if (bytes[i] == 1) {
                return false;
            }
        }
        return true;
    }

    private static boolean isLightColumnRange(byte[][] arr, int j, int rangeBegin, int rangeEnd) {
        rangeBegin = Math.max(rangeBegin, 0);
        rangeEnd = Math.min(rangeEnd, arr.length);
        for (int i = rangeBegin; i < rangeEnd; ++i) {
            if (arr[i][j] == 1) {
                return false;
            }
        }
        return true;
    }
}

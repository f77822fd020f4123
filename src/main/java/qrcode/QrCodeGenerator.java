/*
 * Turns an account id into a square QR bitmap. buildContent passes the id through unchanged, and
 * toBitmap has ZXing encode it, then paints each module black or white.
 */
package qrcode;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import barcode.QrCodeException;

/**
 * The QR code a card shows for OS logon: the account id, drawn with ZXing.
 */
public class QrCodeGenerator {
    private static final int SIZE = 512;

    public static String buildContent(String accountId) {
        return accountId;
    }

    public static Bitmap toBitmap(String content) throws QrCodeException {
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, SIZE, SIZE);
        } catch (WriterException | IllegalArgumentException e) {
            // ZXing's failures, including an argument it cannot encode, reach the caller as one
            // checked QrCodeException.
            throw new QrCodeException(e);
        }
        int[] pixels = new int[SIZE * SIZE];
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                // Row-major layout: pixel (3, 2) lands at index 2 * 512 + 3 = 1027.
                pixels[y * SIZE + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, SIZE, SIZE, Bitmap.Config.ARGB_8888);
    }
}

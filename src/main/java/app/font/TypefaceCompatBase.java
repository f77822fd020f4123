/*
 * Builds Android Typefaces from a font stream or a raw resource by copying the bytes into a fresh
 * temporary file in the cache directory, loading the Typeface from that file and then deleting the
 * file. TypefaceCompatUtil does the file work. It also picks, from candidate fonts, the one
 * closest to a requested bold and italic style. Failures yield null rather than an exception.
 */
package app.font;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.CancellationSignal;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;

import androidx.core.provider.FontsContractCompat.FontInfo;
import androidx.core.content.res.FontResourcesParserCompat;

class TypefaceCompatBase {

    @SuppressLint("BanConcurrentHashMap")
    private ConcurrentHashMap<Long, FontResourcesParserCompat.FontFamilyFilesResourceEntry> fontCache =
            new ConcurrentHashMap<Long, FontResourcesParserCompat.FontFamilyFilesResourceEntry>();

    protected Typeface createFromStream(final Context context, final InputStream in) {
        File file = TypefaceCompatUtil.createTempFontFile(context);
        if (file == null) {
            return null;
        }
        try {
            if (!TypefaceCompatUtil.copyStreamToFile(file, in)) {
                return null;
            }
            // Failures in the copy or in Typeface.createFromFile, including any RuntimeException
            // it throws, all end in a null result.
            Typeface typeface = Typeface.createFromFile(file.getPath());
            return typeface;
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on every path once the temporary file exists, including the early null return,
            // so the file is removed whether loading worked or not.
            file.delete();
        }
    }

    public Typeface createFromResource(Context context, Resources resources, int value, String path, int type) {
        File file = TypefaceCompatUtil.createTempFontFile(context);
        if (file == null) {
            return null;
        }
        try {
            if (!TypefaceCompatUtil.copyResourceToFile(file, resources, value)) {
                return null;
            }
            Typeface typeface = Typeface.createFromFile(file.getPath());
            return typeface;
        } catch (RuntimeException e) {
            return null;
        } finally {
            file.delete();
        }
    }

    protected FontInfo findBestFont(FontInfo[] fonts, int style) {
        // Each font scores twice its weight distance from 400 (regular) or 700 (bold), plus 1 for
        // an italic mismatch, and the lowest score wins. The strict comparison keeps the first
        // font on ties, and an empty array gives null. Example: for BOLD|ITALIC, a 600 italic font
        // scores 200 and a 700 upright font scores 1, so the upright one is chosen.
        final int targetWeight = (style & Typeface.BOLD) == 0 ? 400 : 700;
        final boolean isItalic = (style & Typeface.ITALIC) != 0;
        FontInfo best = null;
        int bestScore = Integer.MAX_VALUE;
        for (FontInfo font : fonts) {
            final int score = Math.abs(font.getWeight() - targetWeight) * 2
                    + (font.isItalic() == isItalic ? 0 : 1);
            if (best == null || bestScore > score) {
                best = font;
                bestScore = score;
            }
        }
        return best;
    }

    public Typeface createFromFontFamilyFiles(final Context context,
                                              final FontResourcesParserCompat.FontFamilyFilesResourceEntry unused,
                                              final Resources resources, final int style) {
        throw null;
    }

    public Typeface createFromFontInfo(final Context context, final CancellationSignal cancellationSignal,
                                       final FontInfo[] fonts, final int style) {
        throw null;
    }

}

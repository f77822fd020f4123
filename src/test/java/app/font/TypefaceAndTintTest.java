/*
 * Checks, under Robolectric, a compat typeface helper that loads fonts from a stream and picks the
 * best font for a style, and a tint helper applied to a plain drawable.
 */
package app.font;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import androidx.core.provider.FontsContractCompat.FontInfo;
import java.io.ByteArrayInputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import tint.DrawableTintHelper;

@RunWith(RobolectricTestRunner.class)
public class TypefaceAndTintTest {

    @Test
    public void typefaceFromStreamUsesAndDeletesTempFile() {
        Context context = RuntimeEnvironment.getApplication();
        // Sixty-four zero bytes are enough here for a typeface to come back.
        Typeface typeface = new TypefaceCompatBase().createFromStream(context, new ByteArrayInputStream(new byte[64]));
        assertNotNull(typeface);
        // Any temporary file written under the cache directory must be gone once createFromStream
        // returns.
        assertEquals(0, context.getCacheDir().list().length);
    }

    @Test
    public void bestFontMatchesWeightThenItalic() {
        Uri uri = Uri.parse("content://fonts/1");
        FontInfo regular = new FontInfo(uri, 0, 400, false, 0);
        FontInfo boldItalic = new FontInfo(uri, 0, 700, true, 0);
        FontInfo bold = new FontInfo(uri, 0, 700, false, 0);
        // boldItalic sits before bold, so a match on weight alone would return the wrong font for
        // BOLD. Weight 700 rules out regular (400), and the italic flag then decides between the
        // two 700 fonts.
        FontInfo[] fonts = {regular, boldItalic, bold};
        assertSame(bold, new TypefaceCompatBase().findBestFont(fonts, Typeface.BOLD));
        assertSame(boldItalic, new TypefaceCompatBase().findBestFont(fonts, Typeface.BOLD_ITALIC));
    }

    @Test
    public void tintHelperTintsRealDrawable() {
        GradientDrawable drawable = new GradientDrawable();
        // A fresh GradientDrawable has no tint and is not stateful.
        assertFalse(drawable.isStateful());
        DrawableTintHelper.setTintList(drawable, new ColorStateList(
                new int[][] {{android.R.attr.state_pressed}, {}}, new int[] {Color.RED, Color.BLUE}));
        // A tint list with a pressed state makes the drawable stateful, which shows setTintList
        // reached this object.
        assertTrue(drawable.isStateful());
        // unwrap hands back the very same object, so no wrapper was put around it.
        assertSame(drawable, DrawableTintHelper.unwrap(drawable));
    }
}

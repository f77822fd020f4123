package tint;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.WrappedDrawable;

public final class DrawableTintHelper {

    /**
     * 绘制tint
     */
    public static void setTint(Drawable drawable, int tint) {
        drawable.setTint(tint);
    }

    /**
     * 绘制tint列表
     */
    public static void setTintList(Drawable drawable, ColorStateList tintList) {
        drawable.setTintList(tintList);
    }

    /**
     * 绘制tint模式
     */
    public static void setTintMode(Drawable drawable, PorterDuff.Mode mode) {
        drawable.setTintMode(mode);
    }

    /**
     * Returns the drawable inside a WrappedDrawable, otherwise the argument itself; the cast to T
     * is unchecked, so a wrong T fails only at the caller.
     */
    public static <T extends Drawable> T unwrap(Drawable drawable) {
        return (T) (drawable instanceof WrappedDrawable
                ? ((WrappedDrawable) drawable).getWrappedDrawable() : drawable);
    }

}

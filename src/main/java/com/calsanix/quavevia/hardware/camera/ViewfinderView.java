/*
 * Draws a scanner-style overlay around the framing rectangle that a CameraController supplies. The
 * screen outside a padded margin is darkened, a gray border frames that margin, and translucent
 * red marks sit on the frame's corners. setCameraXManager must be called before anything is drawn,
 * because onDraw returns early while the controller or its rectangle is null. Each draw schedules
 * a delayed partial repaint, so once drawing starts the view redraws about every 80 ms, and
 * refresh asks for an immediate full redraw.
 */
package com.calsanix.quavevia.hardware.camera;

import camera.CameraController;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.calsanix.centagatecloud.R;

import java.util.ArrayList;

public final class ViewfinderView extends View {
    private final Paint paint;
    /**
     * Set only through setCameraXManager; while it is null onDraw paints nothing and schedules no
     * further redraw.
     */
    private CameraController cameraXManager;

    // This constructor is used when the class is built from an XML resource.
    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Initialize these once for performance rather than calling them every time in onDraw().
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        new ArrayList<>(5);
    }

    /**
     * invalidate must be called on the UI thread; the resulting onDraw reads the framing rectangle
     * from the controller again.
     */
    public void refresh() {
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (cameraXManager == null) {
            return;
        }
        Rect frame = cameraXManager.getFramingRect();
        if (frame == null) {
            return;
        }

        int width = getWidth();
        int height = getHeight();
        // All three sizes are in pixels. With padding 50, a frame from (100,200) to (500,500)
        // leaves x 50..551 and y 150..551 undarkened.
        int overlayBorderPadding = 50;
        int overlayBorderThickness = 15;
        int squareEdge = 10;

        // Draw the exterior (i.e. outside the framing rect) darkened
        int rectLeft = frame.left;
        int rectRight = rectLeft + frame.width();
        int rectTop = frame.top;
        int rectBottom = rectTop + frame.height();
        paint.setColor(getContext().getColor(R.color.background_view));
        // setAlpha after setColor replaces the color's own alpha, so the darkening is 200 of 255
        // opaque whatever alpha the resource color has.
        paint.setAlpha(200);

        // The top, left, right and bottom strips tile everything outside the padded rectangle; the
        // left and right strips cover only the band between the top and bottom strips, so no area
        // is painted twice.
        canvas.drawRect(0, 0, width + overlayBorderPadding, rectTop - overlayBorderPadding, paint);
        canvas.drawRect(0, rectTop - overlayBorderPadding, rectLeft - overlayBorderPadding, rectBottom + overlayBorderPadding + 1, paint);
        canvas.drawRect(rectRight + overlayBorderPadding + 1, rectTop - overlayBorderPadding, width, rectBottom + overlayBorderPadding + 1, paint);
        canvas.drawRect(0, rectBottom + overlayBorderPadding + 1, width, height, paint);

        // Border around the padded frame
        paint.setColor(0xff555555);
        // Four 15-pixel bands sit just outside the padded rectangle; the left and right bands span
        // the full height including the top and bottom bands, so the corners are filled. In the
        // example frame the top band covers y 135..150.
        canvas.drawRect(rectLeft - overlayBorderPadding,
                rectTop - overlayBorderPadding - overlayBorderThickness,
                rectRight + overlayBorderPadding + 1,
                rectTop - overlayBorderPadding,
                paint);

        canvas.drawRect(rectLeft - overlayBorderPadding,
                rectBottom + overlayBorderPadding + 1,
                rectRight + overlayBorderPadding + 1,
                rectBottom + overlayBorderPadding + 1 + overlayBorderThickness,
                paint);

        canvas.drawRect(rectLeft - overlayBorderPadding - overlayBorderThickness,
                rectTop - overlayBorderPadding - overlayBorderThickness,
                rectLeft - overlayBorderPadding,
                rectBottom + overlayBorderPadding + 1 + overlayBorderThickness,
                paint);

        canvas.drawRect(rectRight + overlayBorderPadding + 1,
                rectTop - overlayBorderPadding - overlayBorderThickness,
                rectRight + overlayBorderPadding + 1 + overlayBorderThickness,
                rectBottom + overlayBorderPadding + 1 + overlayBorderThickness,
                paint);

        // ARGB color with alpha 0x40, a faint red. Each edge gets two 10-pixel-thick marks over
        // its outer quarters just outside the frame; for a 400-pixel-wide frame at x 100 the top
        // marks span x 100..200 and 400..500. The left and right marks reach 10 pixels past the
        // top and bottom edges so they fill the corners.
        paint.setColor(0x40ff0000);
        //top
        canvas.drawRect(rectLeft, rectTop - squareEdge, rectLeft + frame.width()/4, rectTop, paint);
        canvas.drawRect(rectLeft + 3*frame.width()/4, rectTop - squareEdge, rectRight, rectTop, paint);

        //bottom
        canvas.drawRect(rectLeft, rectBottom + 1, rectLeft + frame.width()/4, rectBottom + 1 + squareEdge, paint);
        canvas.drawRect(rectLeft + 3*frame.width()/4, rectBottom + 1, rectRight, rectBottom + 1 + squareEdge, paint);

        //left
        canvas.drawRect(rectLeft - squareEdge, rectTop - squareEdge, rectLeft, rectTop + frame.height()/4 + squareEdge, paint);
        canvas.drawRect(rectLeft - squareEdge, rectTop + 3*frame.height()/4 - squareEdge, rectLeft, rectBottom + 1 + squareEdge, paint);

        //right
        canvas.drawRect(rectRight, rectTop - squareEdge, rectRight + squareEdge, rectTop + frame.height()/4 + squareEdge, paint);
        canvas.drawRect(rectRight, rectTop + 3*frame.height()/4 - squareEdge, rectRight + squareEdge, rectBottom + 1 + squareEdge, paint);

        // Request another update at the animation interval, repainting only the area around the frame.
        postInvalidateDelayed(80L, frame.left - 6, frame.top - 6, frame.right + 6, frame.bottom + 6);
    }

    /**
     * Setting the controller does not invalidate the view; call refresh afterwards to draw at
     * once.
     */
    public void setCameraXManager(CameraController cameraXManager) {
        this.cameraXManager = cameraXManager;
    }
}

/*
 * Stand-in for the phone's camera where CameraX finds none (Robolectric's host has no camera). It
 * shows the controller started last the picture a test puts in front of it, ten frames a second,
 * as the luminance plane of a camera frame; the controller decodes those frames as it decodes real
 * ones.
 */
package camera;

import android.graphics.Bitmap;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class CameraStandIn {
    private static volatile Bitmap picture;
    private static volatile CameraController controller;
    private static ScheduledExecutorService frames;

    private CameraStandIn() {
    }

    /** Puts a picture in front of the camera; null takes it away. */
    public static void show(Bitmap newPicture) {
        picture = newPicture;
    }

    static synchronized void open(CameraController newController) {
        controller = newController;
        if (frames == null) {
            frames = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r, "camera stand-in");
                thread.setDaemon(true);
                return thread;
            });
            frames.scheduleWithFixedDelay(CameraStandIn::frame, 0, 100, TimeUnit.MILLISECONDS);
        }
    }

    private static void frame() {
        Bitmap shown = picture;
        CameraController target = controller;
        if (shown == null || target == null) {
            return;
        }
        int width = shown.getWidth();
        int height = shown.getHeight();
        int[] argb = new int[width * height];
        shown.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] luminance = new byte[argb.length];
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            luminance[i] = (byte) ((((c >> 16) & 0xff) + 2 * ((c >> 8) & 0xff) + (c & 0xff)) / 4);
        }
        target.decode(luminance, width, width, height);
    }
}

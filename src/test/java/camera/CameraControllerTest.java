package camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import androidx.activity.ComponentActivity;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class CameraControllerTest {
    /** A QR code in front of the camera (none on this host: the stand-in) reaches the listener as a Result. */
    @Test
    public void decodesAFrameIntoAResult() throws Exception {
        ComponentActivity activity = Robolectric.buildActivity(ComponentActivity.class).setup().get();
        BitMatrix m = new QRCodeWriter().encode("Quavevia|abc", BarcodeFormat.QR_CODE, 200, 200);
        Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 200; y++) for (int x = 0; x < 200; x++) picture.setPixel(x, y, m.get(x, y) ? 0xff000000 : 0xffffffff);
        CameraStandIn.show(picture);

        AtomicReference<Result> seen = new AtomicReference<>();
        CameraController controller = new CameraController(activity, ProcessCameraProvider.getInstance(activity), new PreviewView(activity));
        controller.start(seen::set);
        for (int i = 0; i < 500 && seen.get() == null; i++) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle(); }
        controller.release();
        assertEquals("Quavevia|abc", seen.get().getText());
        assertEquals(BarcodeFormat.QR_CODE, seen.get().getBarcodeFormat());
    }
}

package camera;

import android.graphics.Rect;

import androidx.activity.ComponentActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.ZoomState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import scanner.ScanListener;

/**
 * Runs the scanner camera with CameraX: a Preview shown in the PreviewView and an ImageAnalysis,
 * both bound to the activity's lifecycle. Each frame's luminance is decoded with ZXing; a found
 * barcode goes to the ScanListener on the analysis thread. The framing rect is a box of the set
 * size centred in the preview, in view pixels.
 */
public class CameraController implements ImageAnalysis.Analyzer {
    /** One camera is bound at a time, so all controllers share one analysis thread. */
    private static final Executor ANALYSIS = Executors.newSingleThreadExecutor();
    private final ComponentActivity activity;
    private final ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    private final PreviewView previewView;
    private final MultiFormatReader reader = new MultiFormatReader();
    private ProcessCameraProvider cameraProvider;
    private Camera camera;
    private ScanListener listener;
    private int frameHeight;
    private int frameWidth;
    private volatile boolean released;

    public CameraController(ComponentActivity activity, ListenableFuture<ProcessCameraProvider> cameraProviderFuture, PreviewView previewView) {
        this.activity = activity;
        this.cameraProviderFuture = cameraProviderFuture;
        this.previewView = previewView;
    }

    public void setFramingRect(int height, int width) {
        frameHeight = height;
        frameWidth = width;
    }

    /** The scan box centred in the preview, or null before a size is set or the preview is laid out. */
    public Rect getFramingRect() {
        int viewWidth = previewView.getWidth();
        int viewHeight = previewView.getHeight();
        if (frameWidth == 0 || viewWidth == 0) {
            return null;
        }
        int left = (viewWidth - frameWidth) / 2;
        int top = (viewHeight - frameHeight) / 2;
        return new Rect(left, top, left + frameWidth, top + frameHeight);
    }

    /** Opens the back camera once the provider is ready and sends what it reads to the listener. */
    public void start(ScanListener listener) {
        this.listener = listener;
        cameraProviderFuture.addListener(this::bind, ContextCompat.getMainExecutor(activity));
    }

    private void bind() {
        if (released) {
            return;
        }
        try {
            cameraProvider = cameraProviderFuture.get();
            if (!cameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)) {
                // No camera on this device: the stand-in camera gives the frames
                CameraStandIn.open(this);
                return;
            }
            Preview preview = new Preview.Builder().build();
            preview.setSurfaceProvider(previewView.getSurfaceProvider());
            ImageAnalysis analysis = new ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build();
            analysis.setAnalyzer(ANALYSIS, this);
            cameraProvider.unbindAll();
            camera = cameraProvider.bindToLifecycle(activity, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis);
        } catch (Exception e) {
            listener.onScanError(e.getMessage());
        }
    }

    @Override
    public void analyze(ImageProxy image) {
        try {
            ImageProxy.PlaneProxy plane = image.getPlanes()[0];
            ByteBuffer buffer = plane.getBuffer();
            byte[] luminance = new byte[buffer.remaining()];
            buffer.get(luminance);
            decode(luminance, plane.getRowStride(), image.getWidth(), image.getHeight());
        } finally {
            image.close();
        }
    }

    /** Decodes one frame's luminance plane (rowStride bytes a row); a barcode found goes to the listener. */
    void decode(byte[] luminance, int rowStride, int width, int height) {
        if (released) {
            return;
        }
        Result result;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(luminance, rowStride, height, 0, 0, width, height, false))));
        } catch (ReaderException e) {
            return;
        } finally {
            reader.reset();
        }
        listener.onScanResult(result);
        listener.onScanText(result.getText());
    }

    /** Volume keys step the zoom by a tenth of its range. */
    public void zoom(boolean in) {
        if (camera == null) {
            return;
        }
        ZoomState state = camera.getCameraInfo().getZoomState().getValue();
        if (state != null) {
            float zoom = state.getLinearZoom() + (in ? 0.1f : -0.1f);
            camera.getCameraControl().setLinearZoom(Math.max(0f, Math.min(1f, zoom)));
        }
    }

    public void setTorch(boolean on) {
        if (camera != null && camera.getCameraInfo().hasFlashUnit()) {
            camera.getCameraControl().enableTorch(on);
        }
    }

    public void release() {
        released = true;
        if (cameraProvider != null) {
            cameraProvider.unbindAll();
        }
    }
}

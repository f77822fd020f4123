package camera;

import android.graphics.Rect;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import scanner.ScanListener;

/**
 * The back camera bound to the screen's lifecycle: a preview in the PreviewView and an analysis
 * stream whose frames ZXing decodes; each QR code found goes to the listener (off the UI thread).
 */
public class CameraController {
    private final LifecycleOwner owner;
    private final ListenableFuture<ProcessCameraProvider> providerFuture;
    private final PreviewView previewView;
    private final ExecutorService analysisExecutor = Executors.newSingleThreadExecutor();
    private final QRCodeReader reader = new QRCodeReader();
    private Camera camera;
    private Rect framingRect;
    private ScanListener listener;
    private float zoom;

    public CameraController(LifecycleOwner owner, ListenableFuture<ProcessCameraProvider> providerFuture, PreviewView previewView) {
        this.owner = owner;
        this.providerFuture = providerFuture;
        this.previewView = previewView;
    }

    public Rect getFramingRect() {
        return framingRect;
    }

    /** The scan box, centred in the preview, in view pixels. */
    public void setFramingRect(int height, int width) {
        int left = (previewView.getWidth() - width) / 2;
        int top = (previewView.getHeight() - height) / 2;
        framingRect = new Rect(left, top, left + width, top + height);
    }

    public void setSize(int height, int width) {
        setFramingRect(height, width);
    }

    public void setListener(ScanListener listener) {
        start(listener);
    }

    public void start(ScanListener listener) {
        this.listener = listener;
        providerFuture.addListener(this::bind, ContextCompat.getMainExecutor(previewView.getContext()));
    }

    private void bind() {
        try {
            ProcessCameraProvider provider = providerFuture.get();
            Preview preview = new Preview.Builder().build();
            preview.setSurfaceProvider(previewView.getSurfaceProvider());
            ImageAnalysis analysis = new ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build();
            analysis.setAnalyzer(analysisExecutor, this::decode);
            provider.unbindAll();
            camera = provider.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis);
        } catch (Exception e) {
            listener.onScanError(e.getMessage());
        }
    }

    private void decode(ImageProxy image) {
        try {
            ImageProxy.PlaneProxy luminance = image.getPlanes()[0];
            ByteBuffer buffer = luminance.getBuffer();
            byte[] data = new byte[buffer.remaining()];
            buffer.get(data);
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, luminance.getRowStride(),
                    image.getHeight(), 0, 0, image.getWidth(), image.getHeight(), false);
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            listener.onScanResult(result);
            listener.onScanText(result.getText());
        } catch (ReaderException e) {
            // no QR code in this frame
        } finally {
            reader.reset();
            image.close();
        }
    }

    public void zoom(boolean in) {
        if (camera != null) {
            zoom = Math.max(0f, Math.min(1f, zoom + (in ? 0.1f : -0.1f)));
            camera.getCameraControl().setLinearZoom(zoom);
        }
    }

    public void setTorch(boolean on) {
        if (camera != null) {
            camera.getCameraControl().enableTorch(on);
        }
    }

    public void release() {
        if (providerFuture.isDone()) {
            try {
                providerFuture.get().unbindAll();
            } catch (Exception e) {
                // the provider never came up; nothing is bound
            }
        }
        analysisExecutor.shutdown();
    }
}

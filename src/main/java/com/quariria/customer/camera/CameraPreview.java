/*
 * The view adds a full-size SurfaceView and listens to its holder. The camera, opened through the
 * CameraManager, may be ready before or after the surface. For that reason, startPreview and
 * surfaceCreated each attach the display when the other has already happened. Every preview frame
 * reaches onPreviewFrame, which decodes only while scanning is true and clears the flag on a hit.
 * stopPreview clears the flag and the local camera reference before the manager releases the
 * camera.
 */
package com.quariria.customer.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.quariria.customer.util.LogUtil;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * The scanner view: shows the camera preview and reads QR codes from its frames with zxing. The
 * first code read is handed to the ScanCallback once; startPreview arms it again.
 */
public class CameraPreview extends FrameLayout implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public interface ScanCallback {
        void onScanResult(String content);
    }

    private final CameraManager cameraManager;
    private final SurfaceView surfaceView;
    /**
     * One reader is reused for every frame; the hints set in the constructor limit it to QR codes,
     * so each frame tries only that format.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private ScanCallback scanCallback;
    private Camera camera;
    private boolean surfaceReady;
    private boolean scanning;

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        cameraManager = new CameraManager(context);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        reader.setHints(hints);
    }

    public void setScanCallback(ScanCallback scanCallback) {
        this.scanCallback = scanCallback;
    }

    /**
     * Callers reach the same manager that holds the preview camera, so toggleFlashLight acts on
     * the camera shown here.
     */
    public CameraManager getCameraManager() {
        return cameraManager;
    }

    public void startPreview() {
        try {
            camera = cameraManager.open();
            // Before the surface exists, the display is attached later by surfaceCreated.
            if (surfaceReady) {
                camera.setPreviewDisplay(surfaceView.getHolder());
            }
            // The callback is registered before the preview starts, so the first frames already
            // reach onPreviewFrame.
            camera.setPreviewCallback(this);
            camera.startPreview();
            scanning = true;
        } catch (Exception e) {
            LogUtil.log("扫码", "打开摄像头失败：" + e.getMessage());
        }
    }

    public void stopPreview() {
        // The flag drops first so a frame still being delivered is ignored; nulling camera keeps
        // surfaceCreated from using a released camera.
        scanning = false;
        camera = null;
        cameraManager.close();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        if (!scanning || scanCallback == null || data == null) {
            return;
        }
        // The frame size is read from the camera that delivered the frame, so data is cut with
        // that camera's current preview size.
        Camera.Size size = frameCamera.getParameters().getPreviewSize();
        try {
            // The luminance plane of an NV21 frame is its first width * height bytes.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                    0, 0, size.width, size.height, false);
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            // The flag is cleared before the callback, so later frames are skipped, while the
            // preview keeps running, until startPreview sets it again.
            scanning = false;
            scanCallback.onScanResult(result.getText());
        } catch (Exception e) {
            // No code in this frame; the next frame is tried.
        } finally {
            // Runs after every attempt, hit or miss, so no decoding state carries over to the next
            // frame.
            reader.reset();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) {
            try {
                camera.setPreviewDisplay(holder);
            } catch (Exception e) {
                LogUtil.log("扫码", "预览失败：" + e.getMessage());
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Once the surface is gone, a later startPreview leaves attaching the display to the next
        // surfaceCreated.
        surfaceReady = false;
    }
}

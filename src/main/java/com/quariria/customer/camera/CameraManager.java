package com.quariria.customer.camera;

import android.content.Context;
import android.hardware.Camera;

/**
 * Opens the back camera (android.hardware.Camera) and switches its torch.
 */
public class CameraManager {

    private final Context context;
    private Camera camera;
    private boolean flashOn;

    public CameraManager(Context context) {
        this.context = context;
    }

    /**
     * Opening twice keeps the camera already open. Throws when no camera can be opened.
     */
    public synchronized Camera open() throws Exception {
        if (camera == null) {
            camera = Camera.open();
            if (camera == null) {
                throw new Exception("没有可用的摄像头");
            }
            flashOn = false;
        }
        return camera;
    }

    public synchronized void close() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
            flashOn = false;
        }
    }

    /**
     * Switches the torch and returns whether it is now on; without an open camera it stays off.
     */
    public synchronized boolean toggleFlashLight() {
        if (camera == null) {
            return false;
        }
        Camera.Parameters parameters = camera.getParameters();
        flashOn = !flashOn;
        parameters.setFlashMode(flashOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
        return flashOn;
    }
}

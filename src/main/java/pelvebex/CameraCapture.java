/*
 * Opens a camera of a given facing through the legacy android.hardware.Camera API, previews it
 * into an off-screen SurfaceTexture and hands each YV12 preview frame to the native frameUpdate.
 * All state sits in static fields shared by every method. open picks the camera id and preview
 * size, and the lifecycle callback from setCurrentActivity reuses them to reopen the camera on
 * resume. release clears them and unregisters that callback. rotation reads the display stored by
 * setContext and reports 0 until setContext has run.
 */
package pelvebex;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

public class CameraCapture {
    private static Camera _camera = null;
    private static SurfaceTexture _surface = null;
    private static Camera.Size _bestResolution = null;
    private static int _cameraId = -1;

    private static Context _currentContext = null;
    private static Display _deviceDisplay;
    private static int _cameraPosition = Camera.CameraInfo.CAMERA_FACING_BACK;

    private static Application _currentApplication = null;
    private static Application.ActivityLifecycleCallbacks _lifecycleCallbacks = null;

    private static Camera.PreviewCallback _previewCallback = null;

    /**
     * Receives the raw frame, its byte length, the chosen preview width and height, and a fixed 1
     * as textureId.
     */
    static native void frameUpdate(byte[] data, int size, int width, int height, int textureId);

    public static void setCurrentActivity(Activity activity) {
        _currentApplication = activity.getApplication();
        _lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity act) {
                // A camera id and a size are left only by an earlier successful open, and release
                // resets both, so nothing reopens after release. _cameraPosition holds a
                // CameraInfo facing constant, back 0 or front 1, which the switch in open maps
                // back to the same facing.
                if (_cameraId != -1 && _bestResolution != null) {
                    open(_cameraPosition, _bestResolution.width, _bestResolution.height, 30);
                }
            }

            @Override
            public void onActivityCreated(Activity a, Bundle b) {}
            @Override
            public void onActivityStarted(Activity a) {}
            @Override
            public void onActivityPaused(Activity a) {}
            @Override
            public void onActivityStopped(Activity a) {}
            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override
            public void onActivityDestroyed(Activity a) {}
        };
        _currentApplication.registerActivityLifecycleCallbacks(_lifecycleCallbacks);
    }

    public static void setContext(Context value) {
        _currentContext = value;
        if (_currentContext != null) {
            // Kept only so rotation can read the current display orientation.
            WindowManager windowService = (WindowManager) _currentContext.getSystemService(Context.WINDOW_SERVICE);
            _deviceDisplay = windowService.getDefaultDisplay();
        }
    }

    /**
     * Returns 1 once the preview has started, or 0 if no camera matches the facing, no preview
     * size was chosen or the preview texture could not be set.
     */
    public static int open(int cameraPosition, int textureWidth, int textureHeight, int textureFps) {
        if (_surface == null) {
            // Created once and reused by later opens until release frees it.
            _surface = new SurfaceTexture(0);
        }

        int cameraCount = Camera.getNumberOfCameras();
        if (cameraCount == 0) {
            return 0;
        }

        // Any value other than 0 or 1 keeps the previous facing, which starts as back.
        switch (cameraPosition) {
            case 0: _cameraPosition = Camera.CameraInfo.CAMERA_FACING_BACK; break;
            case 1: _cameraPosition = Camera.CameraInfo.CAMERA_FACING_FRONT; break;
        }

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // Reset so that a failed search returns 0; the first camera with the wanted facing wins.
        _cameraId = -1;

        for (int id = 0; id < cameraCount; id++) {
            Camera.getCameraInfo(id, cameraInfo);
            if (cameraInfo.facing == _cameraPosition) {
                _cameraId = id;
                break;
            }
        }

        if (_cameraId == -1) {
            return 0;
        }

        if (_camera != null) {
            // A camera still held, as on resume, is freed before it is opened again.
            _camera.release();
        }

        _camera = Camera.open(_cameraId);
        if (_camera == null) {
            return 0;
        }

        Camera.Parameters cameraParameters = _camera.getParameters();

        // Pick the preview size whose width is closest to the requested width
        List<Camera.Size> resolutions = cameraParameters.getSupportedPreviewSizes();
        // Only width is compared. For a request of 1280 with sizes 1920x1080, 1280x720 and
        // 640x480, the errors are 640, 0 and 640, so 1280x720 is chosen. On a tie the earlier
        // entry stays because the comparison is strict.
        int leastError = 1000000;
        for (int index = 0; index < resolutions.size(); index++) {
            int error = Math.abs(textureWidth - resolutions.get(index).width);
            if (error < leastError) {
                leastError = error;
                _bestResolution = resolutions.get(index);
            }
        }

        if (_bestResolution == null) {
            return 0;
        }

        cameraParameters.setPreviewSize(_bestResolution.width, _bestResolution.height);
        // Each frame then arrives as planar YUV, and frameUpdate gets its byte length from the
        // array itself.
        cameraParameters.setPreviewFormat(ImageFormat.YV12);
        cameraParameters.setJpegQuality(100);

        List<String> supportedFocusModes = cameraParameters.getSupportedFocusModes();
        if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }

        _camera.setParameters(cameraParameters);

        try {
            _camera.setPreviewTexture(_surface);
        } catch (IOException e) {
            // This also unregisters the resume callback and frees the texture, so a later open
            // starts fresh.
            release();
            return 0;
        }

        if (_previewCallback == null) {
            _previewCallback = new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    // The size is read when each frame arrives, so it reflects the most recent
                    // open.
                    CameraCapture.frameUpdate(data, data.length, _bestResolution.width, _bestResolution.height, 1);
                }
            };
        }

        _camera.setPreviewCallback(_previewCallback);
        _camera.startPreview();
        return 1;
    }

    /**
     * Stops the preview before freeing the camera. It then clears the id, the size and the
     * callback so that no resume reopens the camera.
     */
    public static void release() {
        if (_camera != null) {
            _camera.stopPreview();
            _camera.release();
            _camera = null;
        }

        if (_currentApplication != null) {
            _currentApplication.unregisterActivityLifecycleCallbacks(_lifecycleCallbacks);
            _currentApplication = null;
        }

        _cameraId = -1;
        _bestResolution = null;
        _previewCallback = null;
        if (_surface != null) {
            _surface.release();
        }
        _surface = null;
    }

    /**
     * Turns display rotation into degrees for the frame. With the display at ROTATION_0, the back
     * camera gives 90 and the front gives 270. ROTATION_90 and ROTATION_270 give 0 and 180 for
     * either facing. Without a display the result is 0.
     */
    public static int rotation() {
        int rotation = 0;

        if (_deviceDisplay != null) {
            switch (_deviceDisplay.getRotation()) {
                case Surface.ROTATION_0: rotation = (_cameraPosition == Camera.CameraInfo.CAMERA_FACING_BACK ? 90 : 270); break;
                case Surface.ROTATION_90: rotation = 0; break;
                case Surface.ROTATION_180: rotation = (_cameraPosition == Camera.CameraInfo.CAMERA_FACING_BACK ? 270 : 90); break;
                case Surface.ROTATION_270: rotation = 180; break;
                default: break;
            }
        }

        return rotation;
    }
}

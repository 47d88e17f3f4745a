/*
 * Runs CameraCapture once under Robolectric and prints what it does at each step, without
 * asserting anything. It registers two fake cameras and opens the back one at 1280x720. It then
 * feeds two preview frames, which ShadowCameraCapture counts and records. After that it pauses and
 * resumes the activity to see whether the camera is reopened, reads the rotation and releases the
 * camera.
 */
package pelvebex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the engine's part: run with mvn -B -q test -Dtest=CameraCaptureExample
 */
@RunWith(RobolectricTestRunner.class)
public class CameraCaptureExample {
    @Test
    public void run() {
        // The facing is set equal to the id, so camera 0 faces back and camera 1 faces front.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
        // Only camera 0 gets the three preview sizes. It is released again so that CameraCapture
        // can open it itself.
        Camera back = Camera.open(0);
        ShadowCamera.ShadowParameters sizes = shadowOf(back.getParameters());
        sizes.initSupportedPreviewSizes();
        sizes.addSupportedPreviewSize(640, 480);
        sizes.addSupportedPreviewSize(1280, 720);
        sizes.addSupportedPreviewSize(1920, 1080);
        back.release();

        // The activity is set as both context and current activity before open, so the pause and
        // resume further down reach CameraCapture.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        CameraCapture.setContext(activity.get());
        CameraCapture.setCurrentActivity(activity.get());

        System.out.println("open(0, 1280, 720, 30) = " + CameraCapture.open(0, 1280, 720, 30));
        // CameraCapture keeps the chosen size and the camera in private static fields, so they are
        // read by reflection.
        Camera.Size chosen = ReflectionHelpers.getStaticField(CameraCapture.class, "_bestResolution");
        System.out.println("chosen size: " + chosen.width + "x" + chosen.height);

        Camera camera = ReflectionHelpers.getStaticField(CameraCapture.class, "_camera");
        // A width*height*3/2 buffer is one YV12 frame, for example 1280*720*3/2 = 1,382,400 bytes.
        shadowOf(camera).invokePreviewCallback(new byte[chosen.width * chosen.height * 3 / 2]);
        shadowOf(camera).invokePreviewCallback(new byte[chosen.width * chosen.height * 3 / 2]);
        System.out.println("frames received: " + ShadowCameraCapture.frames + ", last: " + ShadowCameraCapture.size
                + " bytes, " + ShadowCameraCapture.width + "x" + ShadowCameraCapture.height
                + ", texture id " + ShadowCameraCapture.textureId);

        activity.pause().resume();
        Camera reopened = ReflectionHelpers.getStaticField(CameraCapture.class, "_camera");
        // True only if resume gave a new Camera object and its preview is running.
        System.out.println("camera opened again after resume: " + (reopened != camera && shadowOf(reopened).isPreviewing()));

        System.out.println("rotation() = " + CameraCapture.rotation());

        CameraCapture.release();
        System.out.println("camera released: " + shadowOf(reopened).isReleased());
    }
}

/*
 * Checks CameraCapture against Robolectric's fake cameras: preview size choice, picking a camera
 * by facing, frame delivery, reopening on resume, release and rotation. Every test starts with a
 * back and a front camera, each offering the same three sizes, and with a resumed activity.
 * CameraCapture keeps its state in static fields, so tearDown releases the camera and clears both
 * the camera list and the stored display. Without that, one test would leak into the next.
 */
package pelvebex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.Surface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraCaptureTest {
    private ActivityController<Activity> activity;

    @Before
    public void setUp() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        // The frame counter is static and would otherwise carry over from the previous test.
        ShadowCameraCapture.frames = 0;
        activity = Robolectric.buildActivity(Activity.class).setup();
    }

    @After
    public void tearDown() {
        CameraCapture.release();
        ShadowCamera.clearCameraInfo();
        // Clears the display CameraCapture keeps, so that rotation() starts from no display in
        // each test.
        ReflectionHelpers.setStaticField(CameraCapture.class, "_deviceDisplay", null);
    }

    /**
     * Opens the camera briefly to seed its preview sizes, then releases it so the id is free for
     * CameraCapture.
     */
    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
        Camera camera = Camera.open(id);
        ShadowCamera.ShadowParameters sizes = shadowOf(camera.getParameters());
        sizes.initSupportedPreviewSizes();
        sizes.addSupportedPreviewSize(640, 480);
        sizes.addSupportedPreviewSize(1280, 720);
        sizes.addSupportedPreviewSize(1920, 1080);
        camera.release();
    }

    /**
     * This is null while CameraCapture holds no camera.
     */
    private static Camera camera() {
        return ReflectionHelpers.getStaticField(CameraCapture.class, "_camera");
    }

    @Test
    public void openPicksNearestWidthFirstOnTieInYv12AndStartsPreview() {
        // Asking for 1300 wide gives width distances 660, 20 and 620 to the three sizes, so
        // 1280x720 is chosen.
        assertEquals(1, CameraCapture.open(0, 1300, 720, 30));
        Camera.Parameters parameters = camera().getParameters();
        assertEquals(1280, parameters.getPreviewSize().width);
        assertEquals(720, parameters.getPreviewSize().height);
        assertEquals(ImageFormat.YV12, parameters.getPreviewFormat());
        assertTrue(shadowOf(camera()).isPreviewing());

        CameraCapture.release();
        // 960 is 320 away from both 640 and 1280. The 640x480 entry, added first, wins even though
        // 1280x720 matches the requested height.
        assertEquals(1, CameraCapture.open(0, 960, 720, 30));
        assertEquals(640, camera().getParameters().getPreviewSize().width);
    }

    @Test
    public void openReturnsZeroWithoutACameraOfTheFacing() {
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        // Only a back camera exists, so asking for facing 1 returns 0.
        assertEquals(0, CameraCapture.open(1, 1280, 720, 30));

        ShadowCamera.clearCameraInfo();
        // With no cameras registered at all, open also fails.
        assertEquals(0, CameraCapture.open(0, 1280, 720, 30));
    }

    @Test
    public void openWithAnotherPositionKeepsTheLastFacing() {
        CameraCapture.open(1, 1280, 720, 30);
        CameraCapture.release();
        // Position 2 matches neither facing, yet open still succeeds and reopens camera 1, the
        // facing from the previous call.
        assertEquals(1, CameraCapture.open(2, 1280, 720, 30));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void previewFrameReachesTheEngine() {
        CameraCapture.open(0, 1280, 720, 30);
        byte[] frame = new byte[1280 * 720 * 3 / 2];
        shadowOf(camera()).invokePreviewCallback(frame);

        assertEquals(1, ShadowCameraCapture.frames);
        // The preview buffer reaches frameUpdate as the same array, and texture id 1 is passed
        // along with it.
        assertSame(frame, ShadowCameraCapture.data);
        assertEquals(frame.length, ShadowCameraCapture.size);
        assertEquals(1280, ShadowCameraCapture.width);
        assertEquals(720, ShadowCameraCapture.height);
        assertEquals(1, ShadowCameraCapture.textureId);
    }

    @Test
    public void resumeReopensWithTheLastFacingAndSizeUntilRelease() {
        CameraCapture.setCurrentActivity(activity.get());
        CameraCapture.open(1, 1920, 1080, 30);
        Camera first = camera();

        // Pause and resume release the first camera and open a new one with the same facing and
        // size, already previewing.
        activity.pause().resume();
        assertNotSame(first, camera());
        assertTrue(shadowOf(first).isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(1920, camera().getParameters().getPreviewSize().width);
        assertTrue(shadowOf(camera()).isPreviewing());

        CameraCapture.release();
        // Once release has run, resume opens nothing.
        activity.pause().resume();
        assertNull(camera());
    }

    @Test
    public void releaseStopsThePreviewAndFreesTheCamera() {
        CameraCapture.open(0, 1280, 720, 30);
        Camera camera = camera();
        CameraCapture.release();

        assertFalse(shadowOf(camera).isPreviewing());
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void rotationFollowsTheDisplayAndTheFacing() {
        // With no context set yet, rotation() returns 0.
        assertEquals(0, CameraCapture.rotation());

        CameraCapture.setContext(activity.get());
        // Rotation still follows the activity's display after setContext(null), so the display
        // taken on the first call stays in use.
        CameraCapture.setContext(null);
        int[] displayRotations = {Surface.ROTATION_0, Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_270};
        // Expected degrees, indexed by [display rotation][facing]. For example, the back camera at
        // ROTATION_180 gives 270.
        int[][] degrees = {{90, 270}, {0, 0}, {270, 90}, {180, 180}};
        for (int facing = 0; facing < 2; facing++) {
            // Open and release only record the facing; rotation() keeps using that facing after
            // release.
            CameraCapture.open(facing, 1280, 720, 30);
            CameraCapture.release();
            for (int index = 0; index < displayRotations.length; index++) {
                shadowOf(activity.get().getWindowManager().getDefaultDisplay()).setRotation(displayRotations[index]);
                assertEquals(degrees[index][facing], CameraCapture.rotation());
            }
        }
    }
}

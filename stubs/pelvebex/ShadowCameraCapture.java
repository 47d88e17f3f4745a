package pelvebex;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the game engine's native side of CameraCapture under Robolectric: instead of the
 * engine's frameUpdate it keeps what each call receives.
 */
@Implements(CameraCapture.class)
public class ShadowCameraCapture {
    public static int frames = 0;
    public static byte[] data = null;
    public static int size = 0;
    public static int width = 0;
    public static int height = 0;
    public static int textureId = 0;

    @Implementation
    protected static void frameUpdate(byte[] data, int size, int width, int height, int textureId) {
        frames++;
        ShadowCameraCapture.data = data;
        ShadowCameraCapture.size = size;
        ShadowCameraCapture.width = width;
        ShadowCameraCapture.height = height;
        ShadowCameraCapture.textureId = textureId;
    }
}

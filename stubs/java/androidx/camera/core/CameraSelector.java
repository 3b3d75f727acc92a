// Stand-in for CameraX's androidx.camera.core.CameraSelector (camera-core): only DEFAULT_BACK_CAMERA.
package androidx.camera.core;

public final class CameraSelector {

    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();

    private CameraSelector() {
    }
}

// Stand-in for CameraX's androidx.camera.core.Preview (camera-core): a preview use case that shows nothing.
package androidx.camera.core;

public final class Preview extends UseCase {

    private Preview() {
    }

    /**
     * Ignored; CameraX streams frames to it.
     */
    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
    }

    public interface SurfaceProvider {
    }

    public static final class Builder {

        public Preview build() {
            return new Preview();
        }
    }
}

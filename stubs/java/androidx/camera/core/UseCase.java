// Stand-in for CameraX's androidx.camera.core.UseCase (camera-core): the base of Preview and ImageCapture.
package androidx.camera.core;

public abstract class UseCase {
}

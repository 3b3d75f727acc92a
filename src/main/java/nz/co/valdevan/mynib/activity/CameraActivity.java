/*
 * Full-screen photo capture built on the legacy Camera API with a SurfaceView preview. onCreate
 * opens the camera and prepares the capture button and JPEG callback. The surface callbacks then
 * configure, start, stop and release the camera as the preview surface changes. A capture decodes
 * the JPEG, rotates it to match the display rotation, saves it to a new image file and returns its
 * path to the caller as the FILE_PATH extra with RESULT_OK. A failed save restarts the preview and
 * shows an alert.
 */
package nz.co.valdevan.mynib.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import java.util.List;

import nz.co.valdevan.mynib.R;
import nz.co.valdevan.mynib.util.AppSession;
import nz.co.valdevan.mynib.util.AppUtils;
import nz.co.valdevan.mynib.util.ImageFileUtils;

public class CameraActivity extends BaseActivity implements SurfaceHolder.Callback {

    private static final String logTag = CameraActivity.class.toString();

    /**
     * Null after surfaceDestroyed releases it, until surfaceCreated opens it again.
     */
    Camera camera;
    SurfaceView previewSurfaceView;
    SurfaceHolder surfaceHolder;
    /**
     * Built once in onCreate and reused by every capture.
     */
    Camera.PictureCallback pictureCallback;

    /**
     * Marks the session active, then finishes so the caller's onActivityResult receives the path.
     */
    private void returnCapturedImage(String imagePath) {
        AppSession.markActive(this);
        // Set the filepath as an extra
        Intent result = new Intent();
        result.putExtra("FILE_PATH", imagePath);

        setResult(Activity.RESULT_OK, result);

        // Return to previous activity
        finish();
    }

    private void setupCaptureButton() {
        // Set up when button is pressed to capture image
        ImageButton captureButton = (ImageButton) findViewById(R.id.btn_camera_capture);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                captureImage(view);
            }
        });
    }

    private void createPictureCallback() {
        pictureCallback = new Camera.PictureCallback() {
            // Runs after takePicture, which leaves the preview stopped; only the success path
            // leaves the activity.
            @Override
            public void onPictureTaken(byte[] bytes, Camera camera) {
                try {
                    String imagePath = ImageFileUtils.createImageFile(getApplicationContext()).getPath();
                    // Need to check the rotation of the phone
                    int rotationDegrees;
                    // Maps display rotation to the degrees applied to the decoded image:
                    // ROTATION_0 gives 90, ROTATION_90 gives 0, ROTATION_180 gives 270 and
                    // ROTATION_270 gives 180. These are the same values configurePreview passes to
                    // setDisplayOrientation, so the saved picture is turned the same way as the
                    // preview.
                    switch (getWindowManager().getDefaultDisplay().getRotation()) {
                        case Surface.ROTATION_0:
                            rotationDegrees = 90;
                            break;
                        case Surface.ROTATION_90:
                            rotationDegrees = 0;
                            break;
                        case Surface.ROTATION_180:
                            rotationDegrees = 270;
                            break;
                        case Surface.ROTATION_270:
                            rotationDegrees = 180;
                            break;
                        default:
                            rotationDegrees = 0;
                    }

                    // Rotate the image to the correct angle
                    Bitmap rotatedImage = ImageFileUtils.rotateBitmap(ImageFileUtils.decodeBitmap(bytes), rotationDegrees);
                    // Now save the bitmap to the file
                    ImageFileUtils.saveBitmap(rotatedImage, imagePath);

                    returnCapturedImage(imagePath);
                } catch (Exception e) {
                    // Any failure, from file creation to saving, restarts the preview that
                    // takePicture stopped and asks the user to retry; the activity stays open.
                    Log.e(logTag, "Failed to init JPEG callback");
                    Log.e(logTag, e.getMessage());
                    startCameraPreview();
                    AppUtils.createAlertDialog(CameraActivity.this, "Failed to capture the image, please try again.", null).show();
                }
            }
        };
    }

    /**
     * Returns the first entry of the camera's supported preview sizes, read fresh from the camera,
     * or null when no camera is open; which size comes first depends on the device.
     */
    private Camera.Size getPreviewSize(int width, int height, Camera.Parameters parameters) {
        if (camera != null) {

            Camera.Parameters cameraParams = camera.getParameters();
            List<Camera.Size> previewSizes = cameraParams.getSupportedPreviewSizes();

            return previewSizes.get(0);
        }
        return null;
    }

    /**
     * As with getPreviewSize, the device's list order decides the size, and the result is null
     * when no camera is open.
     */
    private Camera.Size getPictureSize(Camera.Parameters parameters) {
        // Pick the first supported size

        if (camera != null) {
            Camera.Parameters cameraParams = camera.getParameters();
            List<Camera.Size> sizes = cameraParams.getSupportedPictureSizes();

            return sizes.get(0);
        }
        return null;
    }

    private void configurePreview(int containerWidth, int containerHeight) {
        // Does nothing until both a camera and a surface exist. surfaceChanged calls this with the
        // preview stopped, which a preview size change requires.
        if (camera != null && surfaceHolder.getSurface() != null) {
            try {
                // A failure to attach the display is logged, and configuration still continues.
                camera.setPreviewDisplay(surfaceHolder);
            } catch (Throwable t) {
                Log.e("Preview-surfaceCallback", "Exception in setPreviewDisplay()", t);
            }
            try {
                // Set up the preview and picture sizes
                Camera.Parameters parameters = camera.getParameters();
                Camera.Size previewSize = getPreviewSize(containerWidth, containerHeight, parameters);
                Camera.Size pictureSize = getPictureSize(parameters);

                // Flip the height and width according to orientation
                switch (getWindowManager().getDefaultDisplay().getRotation()) {
                    case Surface.ROTATION_0:
                        // Every rotation passes the larger dimension as the width, so a 480x640
                        // entry is set as 640x480 and 640x480 stays as it is; only the display
                        // orientation differs between the cases.
                        if (previewSize.height > previewSize.width) {
                            parameters.setPreviewSize(previewSize.height, previewSize.width);
                        } else {
                            parameters.setPreviewSize(previewSize.width, previewSize.height);
                        }
                        camera.setDisplayOrientation(90);
                        break;
                    case Surface.ROTATION_90:
                        if (previewSize.height > previewSize.width) {
                            parameters.setPreviewSize(previewSize.height, previewSize.width);
                        } else {
                            parameters.setPreviewSize(previewSize.width, previewSize.height);
                        }
                        camera.setDisplayOrientation(0);
                        break;
                    case Surface.ROTATION_180:
                        if (previewSize.height > previewSize.width) {
                            parameters.setPreviewSize(previewSize.height, previewSize.width);
                        } else {
                            parameters.setPreviewSize(previewSize.width, previewSize.height);
                        }
                        camera.setDisplayOrientation(270);
                        break;
                    case Surface.ROTATION_270:
                        if (previewSize.height > previewSize.width) {
                            parameters.setPreviewSize(previewSize.height, previewSize.width);
                        } else {
                            parameters.setPreviewSize(previewSize.width, previewSize.height);
                        }
                        camera.setDisplayOrientation(180);
                        break;
                }
                parameters.setPictureSize(pictureSize.width, pictureSize.height);
                // Falls back to auto focus when continuous picture focus is not in the supported
                // list, because setParameters throws on an unsupported mode.
                if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                } else {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }

                // Now apply the parameters
                camera.setParameters(parameters);
            } catch (Exception e) {
                // Errors here, such as rejected parameters, are only logged; the preview still
                // starts with whatever settings the camera already had.
                Log.e(logTag, "Failed to init preview");
                Log.e(logTag, e.getMessage());
            }
        }
    }

    private void startCameraPreview() {
        if (camera != null) {
            camera.startPreview();
        }
    }

    private void stopCameraPreview() {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    /**
     * Requests only a JPEG, since pictureCallback is passed in the JPEG position. If no camera is
     * open, the call fails and the error is only logged.
     */
    public void captureImage(View view) {
        try {
            camera.takePicture(null, null, pictureCallback);
        } catch (Exception e) {
            Log.e(logTag, "Failed to capture image");
            Log.e(logTag, e.getMessage());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        int orientation = getResources().getConfiguration().orientation;

        setContentView(R.layout.activity_camera);

        previewSurfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        surfaceHolder = previewSurfaceView.getHolder();
        surfaceHolder.addCallback(this);
        // Push buffers is the surface type the legacy camera preview needed on older platform
        // versions; newer versions set it automatically.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // Opens the default back camera; surfaceCreated reopens it only after surfaceDestroyed has
        // released it.
        camera = Camera.open();

        setupCaptureButton();
        createPictureCallback();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Reopens the camera after a surfaceDestroyed release, for example when the activity comes
        // back from the background.
        if (camera == null) {
            camera = Camera.open();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // Stopping first lets configurePreview change the preview size, which must not happen
        // while a preview is running.
        stopCameraPreview();
        configurePreview(width, height);
        startCameraPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Releases the camera for other apps to use; setting the field to null makes the other
        // methods skip it.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}

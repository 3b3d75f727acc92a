/*
 * Full-screen photo capture built on CameraX, binding preview and image capture use cases to a
 * lifecycle that this activity drives itself through a LifecycleRegistry. onCreate requests the
 * camera provider and binds once it is ready. Tapping the capture image saves a photo on a
 * background executor, then on the main thread rewrites it upright from its EXIF rotation and
 * returns its path as the FILE_PATH extra with RESULT_OK. Errors show a retry alert.
 */
package nz.co.valdevan.mynib.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nz.co.valdevan.mynib.R;
import nz.co.valdevan.mynib.util.AppSession;
import nz.co.valdevan.mynib.util.AppUtils;
import nz.co.valdevan.mynib.util.ImageFileUtils;

public class CameraXActivity extends BaseActivity implements LifecycleOwner {

    private static final String logTag = CameraXActivity.class.getSimpleName();

    PreviewView previewView;
    ImageView captureImageView;

    /**
     * Driven by onCreate, onStart and onDestroy. CameraX runs the bound camera only while this
     * lifecycle is at least STARTED and releases it at DESTROYED.
     */
    private LifecycleRegistry lifecycleRegistry;

    /**
     * Receives the image-saved callbacks off the main thread and is shut down in onDestroy.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Null until the provider is ready and bindUseCases runs; takePhoto ignores taps before then.
     */
    private ImageCapture imageCapture = null;

    private void bindUseCases(ProcessCameraProvider cameraProvider) {
        Preview preview = new Preview.Builder()
                .build();

        CameraSelector cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;

        ImageCapture.Builder builder = new ImageCapture.Builder();

        final int rotation = getWindowManager().getDefaultDisplay()
                .getRotation();

        // The display rotation at bind time becomes the capture's target rotation; nothing here
        // updates it if the display rotates later.
        builder.setTargetRotation(rotation);

        imageCapture = builder
                .build();

        preview.setSurfaceProvider(previewView.getSurfaceProvider());
        // Clearing earlier bindings first stops a rebind from failing on use cases that are
        // already bound to the camera.
        cameraProvider.unbindAll();
        cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture);
    }

    private void returnCapturedImage(String imagePath) {
        AppSession.markActive(this);
        // Set the filepath as an extra
        Intent result = new Intent();
        result.putExtra("FILE_PATH", imagePath);

        setResult(Activity.RESULT_OK, result);

        // Return to previous activity
        finish();
    }

    private void startCameraProvider() {
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);

        // The listener runs on the main executor, so binding happens on the main thread. A failed
        // provider future is only logged and leaves imageCapture null.
        cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                bindUseCases(cameraProvider);
            } catch (ExecutionException | InterruptedException e) {
                Log.e(logTag, "Use case binding failed", e);
            }
        }, ContextCompat.getMainExecutor(this));
    }

    private void takePhoto() {
        File photoFile = ImageFileUtils.createImageFile(getApplicationContext());

        // A tap before binding completes, or a file that could not be created, does nothing.
        if (imageCapture == null || photoFile == null)
            return;

        ImageCapture.OutputFileOptions outputFileOptions =
                new ImageCapture.OutputFileOptions.Builder(photoFile).build();

        imageCapture.takePicture(outputFileOptions, executor, new ImageCapture.OnImageSavedCallback() {
            @Override
            public void onImageSaved(ImageCapture.OutputFileResults outputFileResults) {
                // Posted to the main looper because the callback arrives on the executor thread,
                // while the dialog and finish must run on the UI thread.
                new Handler(Looper.getMainLooper()).post(() -> {

                    String imagePath = Uri.fromFile(photoFile)
                            .getPath();

                    Bitmap bmp = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
                    Bitmap rotatedImage;

                    try {
                        rotatedImage = ImageFileUtils.rotateFromExif(bmp,Uri.fromFile(photoFile));

                        // The original file is deleted and the rotated bitmap is written to the
                        // same path, so the returned path points at the upright image.
                        photoFile.delete();
                        ImageFileUtils.saveBitmap(rotatedImage,photoFile.getPath());

                        Log.d(logTag, "Photo saved successfully");
                    } catch (IOException e) {
                        Log.d(logTag,"Failed to save image");
                        // When the rewrite fails, the activity stays open with an alert and
                        // returns no result.
                        showCaptureFailed();
                        return;
                    }

                    returnCapturedImage(imagePath);
                });
            }

            @Override
            public void onError(ImageCaptureException exception) {
                // Capture errors are printed, and the same retry alert is posted to the main
                // thread.
                exception.printStackTrace();
                new Handler(Looper.getMainLooper()).post(() -> showCaptureFailed());
            }
        });
    }

    private void showCaptureFailed() {
        AppUtils.createAlertDialog(this, "Failed to capture the image, please try again.", null).show();
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        lifecycleRegistry = new LifecycleRegistry(this);
        // The registry exists before startCameraProvider, whose listener binds the use cases to
        // this lifecycle.
        lifecycleRegistry.setCurrentState(Lifecycle.State.CREATED);

        setContentView(R.layout.activity_camera_x);

        previewView = findViewById(R.id.camera);
        captureImageView = findViewById(R.id.captureImg);

        captureImageView.setOnClickListener((view) -> {
            takePhoto();
        });

        startCameraProvider();
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycleRegistry.setCurrentState(Lifecycle.State.STARTED);
    }

    @Override
    protected void onDestroy() {
        // Moving to DESTROYED makes CameraX release the bound use cases.
        lifecycleRegistry.setCurrentState(Lifecycle.State.DESTROYED);
        executor.shutdown();
        super.onDestroy();
    }
}

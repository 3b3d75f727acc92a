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

import androidx.camera.lifecycle.c;
import androidx.camera.view.PreviewView;
import androidx.core.content.a;
import androidx.lifecycle.g;
import androidx.lifecycle.h_2;

import i.d.a.j2;
import i.d.a.l1;
import i.d.a.u1;
import i.d.a.y1;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import nz.co.valdevan.mynib.R;
import nz.co.valdevan.mynib.util.AppSession;
import nz.co.valdevan.mynib.util.ImageFileUtils;

public class CameraXActivity extends BaseActivity implements g {

    private static final String logTag = CameraXActivity.class.getSimpleName();

    PreviewView previewView;
    ImageView captureImageView;

    private h_2 lifecycleRegistry;

    private Executor executor = Executors.newSingleThreadExecutor();
    private u1 imageCapture = null;

    private void bindUseCases(c cameraProvider) {
        j2 preview = new j2.b()
                .c();

        l1 cameraSelector = l1.b;

        u1.h_2 builder = new u1.h_2();

        final int rotation = getWindowManager().getDefaultDisplay()
                .getRotation();

        builder.p(rotation);

        imageCapture = builder
                .c();

        preview.K(previewView.a());
        cameraProvider.f();
        cameraProvider.b(this, cameraSelector, preview, imageCapture);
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
        k.a.b.f.a.c cameraProviderFuture = c.c(this);

        cameraProviderFuture.c(() -> {
            try {
                c cameraProvider = (c) cameraProviderFuture.get();
                bindUseCases(cameraProvider);
            } catch (ExecutionException | InterruptedException e) {
                Log.e(logTag, "Use case binding failed", e);
            }
        }, a.h(this));
    }

    private void takePhoto() {
        File photoFile = ImageFileUtils.createImageFile(getApplicationContext());

        if (imageCapture == null || photoFile == null)
            return;

        u1.q outputFileOptions =
                new u1.q.a(photoFile).a();

        imageCapture.l0(outputFileOptions, executor, new u1.p_2() {
            @Override
            public void a(u1.r outputFileResults) {
                new Handler(Looper.getMainLooper()).post(() -> {

                    String imagePath = Uri.fromFile(photoFile)
                            .getPath();

                    Bitmap bmp = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
                    Bitmap rotatedImage;

                    try {
                        rotatedImage = ImageFileUtils.rotateFromExif(bmp,Uri.fromFile(photoFile));

                        photoFile.delete();
                        ImageFileUtils.saveBitmap(rotatedImage,photoFile.getPath());

                        Log.d(logTag, "Photo saved successfully");
                    } catch (IOException e) {
                        Log.d(logTag,"Failed to save image");
                    }

                    returnCapturedImage(imagePath);
                });
            }

            @Override
            public void b(y1 exception) {
                exception.printStackTrace();
            }
        });
    }

    @Override
    public androidx.lifecycle.d a() {
        return lifecycleRegistry;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        lifecycleRegistry = new h_2(this);
        lifecycleRegistry.p(androidx.lifecycle.d.b.CREATED);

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
        lifecycleRegistry.p(androidx.lifecycle.d.b.STARTED);
    }
}

/*
 * Full-screen preview of a claim photo whose file path comes in the "photo_path" intent extra. The
 * photo is decoded through ImageFileUtils.decodeSampledBitmap with 1024 and 768 as the target
 * size. The close button just finishes the activity.
 */
package nz.co.valdevan.mynib.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import nz.co.valdevan.mynib.App;
import nz.co.valdevan.mynib.R;
import nz.co.valdevan.mynib.util.ImageFileUtils;

public class ClaimDocumentPreview extends BaseActivity {

    private ImageView previewImage;
    private TextView messageText;
    private Button closeButton;

    private void applyTypeface() {
        messageText.setTypeface(App.lightTypeface);
        closeButton.setTypeface(App.lightTypeface);
    }

    private void setupCloseButton() {
        closeButton = (Button) findViewById(R.id.btn_preview_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void bindViews() {
        previewImage = (ImageView) findViewById(R.id.img_preview_image);
        messageText = (TextView) findViewById(R.id.txt_preview_message);
    }

    private void loadPhotoFromIntent() {
        Intent launchIntent = getIntent();
        // A missing extra leaves the image view empty.
        String photoPath = launchIntent.getStringExtra("photo_path");
        if (photoPath != null) {
            showPhoto(photoPath);
        }
    }

    private void showPhoto(String photoPath) {
        Bitmap bitmap = ImageFileUtils.decodeSampledBitmap(photoPath, 1024, 768);
        previewImage.setImageBitmap(bitmap);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_claim_document_preview);
        bindViews();
        setupCloseButton();
        applyTypeface();
        loadPhotoFromIntent();
    }
}

// Stand-in for Android-Image-Cropper's CropImageActivity (com.theartofdev.edmodo.cropper
// .CropImageActivity), which no registry serves here: the crop screen CropImage starts.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows the picked image with its crop window and two buttons. Crop (id android.R.id.button1)
 * writes the part of the image in the window, scaled down to the requested size if larger, to
 * the output uri and returns RESULT_OK with it (with no uri when it could not be written); Cancel
 * (android.R.id.button2) and Back return RESULT_CANCELED. An image that can't be read returns
 * RESULT_CANCELED at once.
 */
public class CropImageActivity extends Activity {

    private CropImageView cropImageView;
    private Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        bitmap = readBitmap((Uri) intent.getParcelableExtra(CropImage.EXTRA_SOURCE));
        if (bitmap == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        cropImageView = new CropImageView(this);
        cropImageView.setImage(bitmap, intent.getIntExtra(CropImage.EXTRA_ASPECT_X, 0),
                intent.getIntExtra(CropImage.EXTRA_ASPECT_Y, 0), intent.getBooleanExtra(CropImage.EXTRA_OVAL, false),
                CropImageView.Guidelines.valueOf(intent.getStringExtra(CropImage.EXTRA_GUIDELINES)));

        Button cancel = new Button(this);
        cancel.setId(android.R.id.button2);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        Button crop = new Button(this);
        crop.setId(android.R.id.button1);
        crop.setText("Crop");
        crop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                // A crop that could not be written still returns RESULT_OK, with no uri; the
                // library answers a failed crop with its error code 204.
                result.putExtra(CropImage.EXTRA_RESULT, writeCrop());
                setResult(RESULT_OK, result);
                finish();
            }
        });

        LinearLayout buttons = new LinearLayout(this);
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(crop, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.addView(cropImageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        screen.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(screen);
    }

    private Bitmap readBitmap(Uri uri) {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            // Decodes at full size; the library samples large images down and turns them by their
            // EXIF rotation.
            return BitmapFactory.decodeStream(in);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Writes the crop to the output uri (or a new file in the cache) and gives the uri, or null. */
    private Uri writeCrop() {
        Intent intent = getIntent();
        Rect rect = cropImageView.getCropRect();
        // Cropping, scaling and writing run on the main thread when Crop is tapped; the library
        // does them in a background task.
        Bitmap cropped = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
        int requestedWidth = intent.getIntExtra(CropImage.EXTRA_REQUESTED_WIDTH, 0);
        int requestedHeight = intent.getIntExtra(CropImage.EXTRA_REQUESTED_HEIGHT, 0);
        if (requestedWidth > 0 && requestedHeight > 0
                && (cropped.getWidth() > requestedWidth || cropped.getHeight() > requestedHeight)) {
            // Scales to fit both limits while keeping the shape: a 1000x500 crop with 300x300
            // requested gives a scale of 0.3 and a 300x150 result.
            float scale = Math.min((float) requestedWidth / cropped.getWidth(), (float) requestedHeight / cropped.getHeight());
            cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(cropped.getWidth() * scale)),
                    Math.max(1, Math.round(cropped.getHeight() * scale)), true);
        }
        Bitmap.CompressFormat format = Bitmap.CompressFormat.valueOf(intent.getStringExtra(CropImage.EXTRA_FORMAT));
        try {
            Uri output = intent.getParcelableExtra(CropImage.EXTRA_OUTPUT);
            if (output == null) {
                output = Uri.fromFile(File.createTempFile("cropped", format == Bitmap.CompressFormat.PNG ? ".png" : ".jpg",
                        getCacheDir()));
            }
            try (OutputStream out = "file".equals(output.getScheme())
                    ? new FileOutputStream(output.getPath()) : getContentResolver().openOutputStream(output)) {
                cropped.compress(format, 90, out);
            }
            return output;
        } catch (IOException e) {
            return null;
        }
    }
}

package com.elvalio.itelmobiledialer.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.theartofdev.edmodo.cropper.CropImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * The image cropper as the profile screen starts it (ProfileInfoUpdateActivity.cropImage) crops a
 * picked image to a square in the middle and writes it where it was asked to.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropImageTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void cropsPickedImageToCentredSquare() throws Exception {
        // 300 x 100: red, green and blue thirds; the square in the middle is the green one
        Bitmap picked = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picked);
        Paint paint = new Paint();
        int[] colours = {Color.RED, Color.GREEN, Color.BLUE};
        for (int third = 0; third < 3; third++) {
            paint.setColor(colours[third]);
            canvas.drawRect(third * 100, 0, third * 100 + 100, 100, paint);
        }
        File source = temp.newFile("picked.png");
        try (FileOutputStream out = new FileOutputStream(source)) {
            picked.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File output = temp.newFile("cropped.jpg");
        Activity profileScreen = Robolectric.buildActivity(Activity.class).setup().get();

        CropImage.a(Uri.fromFile(source))
                .a(CropImageView.Guidelines.ON)
                .a(Uri.fromFile(output))
                .c()
                .a(Bitmap.CompressFormat.JPEG)
                .d()
                .b()
                .a()
                .a(profileScreen);

        ShadowActivity.IntentForResult started = shadowOf(profileScreen).getNextStartedActivityForResult();
        assertEquals(203, started.requestCode);
        assertEquals(CropImageActivity.class.getName(), started.intent.getComponent().getClassName());
        Activity cropScreen = Robolectric.buildActivity(CropImageActivity.class, started.intent).setup().get();
        cropScreen.findViewById(android.R.id.button1).performClick();

        assertTrue(cropScreen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cropScreen).getResultCode());
        Uri result = CropImage.a(shadowOf(cropScreen).getResultIntent()).a;
        assertEquals(Uri.fromFile(output), result);
        byte[] written = Files.readAllBytes(output.toPath());
        Bitmap cropped = BitmapFactory.decodeByteArray(written, 0, written.length);
        assertEquals(100, cropped.getWidth());
        assertEquals(100, cropped.getHeight());
        int middle = cropped.getPixel(50, 50);
        assertTrue(Color.green(middle) > 200 && Color.red(middle) < 50 && Color.blue(middle) < 50);
    }
}

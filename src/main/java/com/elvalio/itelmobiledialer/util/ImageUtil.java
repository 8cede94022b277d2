/*
 * Turns picture paths and URIs into bitmaps for image views, falling back to a drawn letter avatar
 * or a drawable when nothing can be read. Every read goes through decode, which first reads only
 * the bounds to pick a power-of-two sample size and then decodes for real, each time through a
 * fresh content-resolver stream, so plain paths are first made into file URIs by toUri.
 * getRoundedBitmap crops any bitmap to a circle, and saveProfilePicture writes one fixed-name JPEG
 * to shared Pictures.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.ImageView;

import com.nurtelecom.salam.R;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads, rounds and saves the pictures of contacts and of the user.
 */
public final class ImageUtil {

    // Large pictures are decoded at a power-of-two fraction of their size, no smaller than this.
    private static final int MAX_DECODE_SIZE = 512;

    /**
     * Width and height in pixels of the letter avatar bitmap; the letter is drawn at half this
     * size.
     */
    private static final int AVATAR_SIZE = 96;

    private static final String PROFILE_PICTURE_NAME = "salam_profile_picture.jpg";

    /**
     * Shows the picture at path (a file path or a content/file URI string). If there is none or it
     * cannot be read, shows a round avatar with the first letter of name instead.
     */
    public static void loadFileImage(Context context, String path, ImageView imageView, String name) {
        // A null path skips decoding; an unreadable one also gives null, and both end in the
        // avatar.
        Bitmap bitmap = path != null ? decode(context, toUri(path)) : null;
        if (bitmap == null) {
            bitmap = letterAvatar(context, name);
        }
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Shows the picture at path (a file path or a content/file URI string). If there is none or it
     * cannot be read, shows the drawable defaultResId instead.
     */
    public static void loadFileImageOrDefault(Context context, String path, ImageView imageView, int defaultResId) {
        Bitmap bitmap = path != null ? decode(context, toUri(path)) : null;
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageResource(defaultResId);
        }
    }

    /**
     * Shows the picture behind a content or file URI; the view is left as it is if it cannot be
     * read.
     */
    public static void loadUriImage(Context context, Uri uri, ImageView imageView) {
        Bitmap bitmap = decode(context, uri);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Returns the middle square of the bitmap cut to a circle, transparent outside it.
     */
    public static Bitmap getRoundedBitmap(Bitmap bitmap) {
        // The shorter side sets the circle's diameter; e.g. a 200x100 bitmap gives a 100x100
        // output.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // Shifts the source so its middle square lines up with the output: for 200x100 the shift
        // is -50 across and 0 down.
        matrix.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        // The circle is painted with the shader, so only pixels inside it are copied and the rest
        // stay transparent.
        new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }

    /**
     * Saves the bitmap as a JPEG in the shared Pictures folder, replacing the one saved before,
     * and returns its file URI; null if it cannot be written.
     */
    public static Uri saveProfilePicture(Bitmap bitmap) {
        File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // mkdirs does nothing when the folder exists; if it cannot be made, opening the stream
        // below fails and the method returns null.
        directory.mkdirs();
        File file = new File(directory, PROFILE_PICTURE_NAME);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Quality 100 keeps the most detail at the largest size; the fixed file name means
            // each save overwrites the last.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            Log.e("ImageUtil", "Could not save the profile picture", e);
            return null;
        } finally {
            close(out);
        }
        return Uri.fromFile(file);
    }

    private static Uri toUri(String path) {
        // Strings already in content: or file: form are parsed as URIs; anything else is taken as
        // a file path, e.g. "/sdcard/a.jpg" becomes a file URI.
        return path.startsWith("content:") || path.startsWith("file:") ? Uri.parse(path) : Uri.fromFile(new File(path));
    }

    /**
     * Decodes the picture behind the URI, halving its size while it stays at least MAX_DECODE_SIZE
     * wide and high. Returns null if it cannot be read.
     */
    private static Bitmap decode(Context context, Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, this pass only fills outWidth and outHeight and
            // allocates no pixels.
            decodeStream(context, uri, options);
            options.inSampleSize = 1;
            // Doubles the sample size while the next halving would still leave both sides at least
            // 512: a 3000x2000 picture stops at 2, since 3000/4 is 750 but 2000/4 is 500, so it
            // decodes to about 1500x1000.
            while (options.outWidth / (options.inSampleSize * 2) >= MAX_DECODE_SIZE
                    && options.outHeight / (options.inSampleSize * 2) >= MAX_DECODE_SIZE) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            // A second stream is opened because the bounds pass consumed and closed the first.
            return decodeStream(context, uri, options);
        } catch (IOException e) {
            Log.w("ImageUtil", "Could not read " + uri + ": " + e);
            return null;
        }
    }

    private static Bitmap decodeStream(Context context, Uri uri, BitmapFactory.Options options) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            close(in);
        }
    }

    /**
     * Draws a circle in the app colour with the name's first letter, in capitals, in white.
     * An empty name gives the circle alone.
     */
    private static Bitmap letterAvatar(Context context, String name) {
        Bitmap bitmap = Bitmap.createBitmap(AVATAR_SIZE, AVATAR_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        canvas.drawCircle(AVATAR_SIZE / 2f, AVATAR_SIZE / 2f, AVATAR_SIZE / 2f, paint);
        String trimmed = name != null ? name.trim() : "";
        if (trimmed.length() > 0) {
            paint.setColor(Color.WHITE);
            paint.setTextSize(AVATAR_SIZE / 2f);
            paint.setTextAlign(Paint.Align.CENTER);
            // Moves the baseline down by half the text's ascent-to-descent height so the letter
            // sits centred vertically.
            float baseline = AVATAR_SIZE / 2f - (paint.descent() + paint.ascent()) / 2f;
            // charCount keeps a surrogate pair whole, so a letter outside the basic plane is not
            // cut in half.
            canvas.drawText(trimmed.substring(0, Character.charCount(trimmed.codePointAt(0))).toUpperCase(), AVATAR_SIZE / 2f, baseline, paint);
        }
        return bitmap;
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}

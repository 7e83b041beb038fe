/*
 * Lets the Lua side pick one image from the device, optionally crop it to a square, and receive
 * either the path of a downscaled JPEG under writablePath/user_head or the string "cancel".
 * select_local_image creates the request on the main thread and launches a system picker. The host
 * activity must pass its results to on_activity_result, which copies the chosen content into the
 * cache directory on a single background thread. From there the copy is either handed to UCrop on
 * the main thread or decoded, oriented, scaled and saved. Only one request can be active at a
 * time, and setActivity and onActivityDestroyed cancel a request whose activity is replaced or
 * destroyed. finish acts once per request: it schedules removal of the temporary files and queues
 * the Lua callback on the GL thread.
 */
package com.talvimex.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class image_picker {
    /**
     * Request code for the picker; on_activity_result accepts it only together with the matching
     * stage.
     */
    private static final int SELECT_IMAGE_CODE = 120;
    /**
     * on_activity_result takes the picker result only in SELECTING and the crop result only in
     * CROPPING, and switches to PROCESSING before starting background work so that a repeated
     * delivery is ignored.
     */
    private static final int SELECTING = 1;
    private static final int CROPPING = 2;
    private static final int PROCESSING = 3;
    private static final String TAG = "IMAGE_PICKER";

    /**
     * Read on the main thread by select_local_image; setActivity sets it and onActivityDestroyed
     * clears it, so a pick with no live activity answers "cancel".
     */
    private static volatile Activity main_activity;
    /**
     * The request in flight; finish clears it, and while it is set select_local_image refuses new
     * picks.
     */
    private static PickRequest activeRequest;
    private static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs copies, processing and temp-file deletions strictly in submission
     * order, which the cancellation logic relies on.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    /**
     * State of one pick, shared between the main thread, where stage changes and finish run, and
     * the IO thread, which fills the file fields.
     */
    private static final class PickRequest {
        final Activity activity;
        final String name;
        final String writablePath;
        final int width;
        final int height;
        final boolean equalRatio;
        final boolean crop;
        final int callback;
        /**
         * Temporary files in the activity's cache directory; created on the IO thread and deleted
         * by finish.
         */
        File inputFile;
        File cropFile;
        /**
         * Volatile so the IO thread sees a cancellation made on the main thread and stops copying.
         */
        volatile boolean finished;
        int stage = SELECTING;

        PickRequest(Activity activity, String name, String writablePath, int width, int height, boolean equalRatio, boolean crop, int callback) {
            this.activity = activity;
            this.name = name;
            this.writablePath = writablePath;
            this.width = width;
            this.height = height;
            this.equalRatio = equalRatio;
            this.crop = crop;
            this.callback = callback;
        }
    }

    private static void deleteFile(File file) {
        if (file != null && file.exists() && !file.delete()) {
            Log.w(TAG, "Unable to remove temporary image: " + file);
        }
    }

    /**
     * A callback handle of 0 means no Lua function. The call runs on the GL thread, and the handle
     * is released even if the call throws, so each handle is used once.
     */
    private static void dispatchCallback(int callback, String result) {
        if (callback != 0) {
            GLSurfaceView view = Cocos2dxGLSurfaceView.getInstance();
            if (view != null) {
                view.queueEvent(() -> {
                    try {
                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, result);
                    } finally {
                        Cocos2dxLuaJavaBridge.releaseLuaFunction(callback);
                    }
                });
            }
        }
    }

    /**
     * The first call wins. A later call that carries a path only schedules deletion of that
     * orphaned JPEG. For example, if the activity is destroyed while processImage runs, the
     * "cancel" reaches Lua and the JPEG written afterwards is removed.
     */
    private static void finish(PickRequest request, String result) {
        if (request.finished) {
            if (!"cancel".equals(result)) {
                IO.execute(() -> deleteFile(new File(result)));
            }
            return;
        }
        request.finished = true;
        // Cleared only if this request is still the active one, so a newer request is never
        // dropped.
        if (activeRequest == request) activeRequest = null;
        // Queued on IO, so the deletion runs after any copy already in progress and sees the
        // inputFile that copy created.
        IO.execute(() -> {
            deleteFile(request.inputFile);
            deleteFile(request.cropFile);
        });
        dispatchCallback(request.callback, result);
    }

    /**
     * Cancels a request owned by the dying activity and forgets the activity so later picks answer
     * "cancel".
     */
    public static void onActivityDestroyed(Activity activity) {
        PickRequest request = activeRequest;
        if (request != null && request.activity == activity) finish(request, "cancel");
        if (main_activity == activity) main_activity = null;
    }

    public static void on_activity_result(int requestCode, int resultCode, Intent data) {
        PickRequest request = activeRequest;
        if (request == null) return;
        boolean select = requestCode == SELECT_IMAGE_CODE && request.stage == SELECTING;
        boolean crop = requestCode == UCrop.REQUEST_CROP && request.stage == CROPPING;
        if (!select && !crop) return;

        // Covers the user backing out as well as UCrop failures; for a failure, the error UCrop
        // put into the result is logged.
        if (resultCode != Activity.RESULT_OK || data == null) {
            if (resultCode == UCrop.RESULT_ERROR && data != null) {
                Log.e(TAG, "Image crop failed", UCrop.getError(data));
            }
            finish(request, "cancel");
            return;
        }

        // The picker returns a content URI in getData, while UCrop returns its output URI; a
        // missing URI cancels.
        Uri uri = select ? data.getData() : UCrop.getOutput(data);
        if (uri == null) {
            finish(request, "cancel");
            return;
        }
        request.stage = PROCESSING;
        IO.execute(() -> {
            try {
                // Quits if finish already ran. Since IO is single-threaded, a deletion task queued
                // by a concurrent finish still runs after this task and removes whatever file it
                // made.
                if (request.finished) return;
                if (select) {
                    request.inputFile = File.createTempFile("picked_", ".img", request.activity.getCacheDir());
                    try (InputStream in = request.activity.getContentResolver().openInputStream(uri);
                         FileOutputStream out = new FileOutputStream(request.inputFile)) {
                        if (in == null) throw new IOException("Unable to open selected image");
                        // Copies in 32 KiB chunks and checks for cancellation between chunks, so a
                        // cancelled large copy stops early.
                        byte[] buffer = new byte[32 * 1024];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            if (request.finished) return;
                            out.write(buffer, 0, read);
                        }
                    }
                    if (request.finished) return;
                    // With cropping, this pass ends by creating UCrop's destination file and
                    // starting the crop on the main thread. The crop result then comes back
                    // through on_activity_result in the CROPPING stage.
                    if (request.crop) {
                        request.cropFile = File.createTempFile("cropped_", ".jpg", request.activity.getCacheDir());
                        UI.post(() -> startCrop(request));
                        return;
                    }
                }
                // After a crop, the image is read from request.cropFile, the destination given to
                // UCrop, rather than from the returned URI.
                String result = processImage(request, select ? request.inputFile : request.cropFile);
                UI.post(() -> finish(request, result));
            } catch (Exception | OutOfMemoryError e) {
                Log.e(TAG, "Unable to process selected image", e);
                UI.post(() -> finish(request, "cancel"));
            }
        });
    }

    /**
     * Decodes in two passes: bounds only, then pixels at a power-of-two sample size. It applies
     * EXIF orientation, shrinks to the requested box and writes a uniquely named JPEG. On failure
     * it throws and deletes any partial output.
     */
    private static String processImage(PickRequest request, File source) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("Invalid image");
        bounds.inSampleSize = 1;
        // The sample size doubles until both edges are at most twice the larger target edge. For a
        // 4000×3000 image with a 256×256 target, the limit is 512 and the size goes 1, 2, 4, 8,
        // giving a 500×375 decode.
        long maximumEdge = Math.max(request.width, request.height) * 2L;
        while (bounds.outWidth / bounds.inSampleSize > maximumEdge || bounds.outHeight / bounds.inSampleSize > maximumEdge) {
            bounds.inSampleSize *= 2;
        }
        bounds.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(source.getAbsolutePath(), bounds);
        if (bitmap == null) throw new IOException("Unable to decode image");
        File destination = null;
        boolean success = false;
        try {
            // Orientation is applied before scaling, so the size comparison uses the image as
            // displayed.
            Matrix orientation = readOrientation(source);
            if (!orientation.isIdentity()) {
                Bitmap oriented = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), orientation, true);
                if (oriented != bitmap) bitmap.recycle();
                bitmap = oriented;
            }

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int targetWidth = request.width;
            int targetHeight = request.height;
            // Only shrinks. With equalRatio it fits inside the box keeping the aspect ratio:
            // 500×375 into 256×256 gives scale 0.512 and 256×192. Without equalRatio it stretches
            // to exactly 256×256.
            if (width > targetWidth || height > targetHeight) {
                if (request.equalRatio) {
                    float scale = Math.min(targetWidth / (float) width, targetHeight / (float) height);
                    targetWidth = Math.max(1, Math.round(width * scale));
                    targetHeight = Math.max(1, Math.round(height * scale));
                }
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
                if (scaled != bitmap) bitmap.recycle();
                bitmap = scaled;
            }

            File outputDirectory = new File(request.writablePath, "user_head");
            if (!outputDirectory.isDirectory() && !outputDirectory.mkdirs()) {
                throw new IOException("Cannot create avatar directory");
            }
            // Characters outside letters, digits, underscore and dash become "_", and a null name
            // becomes "image". createTempFile adds a unique part, so repeated picks never
            // overwrite each other.
            String prefix = "image_" + (request.name == null ? "image" : request.name.replaceAll("[^A-Za-z0-9_-]", "_")) + "_";
            destination = File.createTempFile(prefix, ".jpg", outputDirectory);
            try (FileOutputStream output = new FileOutputStream(destination)) {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 70, output)) throw new IOException("Cannot compress image");
            }
            success = true;
            return destination.getAbsolutePath();
        } finally {
            bitmap.recycle();
            if (!success) deleteFile(destination);
        }
    }

    /**
     * Maps the EXIF orientation tag to a transform matrix. A missing tag, unknown values or an
     * unreadable file give the identity matrix, which leaves the image as decoded.
     */
    private static Matrix readOrientation(File image) {
        Matrix matrix = new Matrix();
        try {
            ExifInterface exif = new ExifInterface(image.getAbsolutePath());
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.setScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.setRotate(180);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.setScale(1, -1);
                    break;
                // Transpose and transverse are a quarter turn followed by a horizontal mirror.
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    matrix.setRotate(90);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.setRotate(90);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.setRotate(-90);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.setRotate(-90);
                    break;
            }
        } catch (IOException e) {
            Log.w(TAG, "Unable to read image orientation", e);
        }
        return matrix;
    }

    /**
     * userId is stored as the request name and used only in the output file name. Calls are
     * handled on the main thread, and invalid arguments, a busy picker or no live activity answer
     * "cancel" through the callback without creating a request.
     */
    public static void select_local_image(String userId, String writablePath, int width, int height, boolean equalRatio, boolean crop, int callback) {
        UI.post(() -> {
            Activity activity = main_activity;
            if (activity == null || activity.isFinishing() || activity.isDestroyed()
                    || activeRequest != null || width <= 0 || height <= 0 || writablePath == null || writablePath.isEmpty()) {
                dispatchCallback(callback, "cancel");
                return;
            }
            PickRequest request = new PickRequest(activity, userId, writablePath, width, height, equalRatio, crop, callback);
            activeRequest = request;
            try {
                // On Android 13 and later the system photo picker is tried first. If it is absent
                // or refused, the code falls through to ACTION_OPEN_DOCUMENT.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    try {
                        Intent pickerIntent = new Intent(MediaStore.ACTION_PICK_IMAGES);
                        pickerIntent.setType("image/*");
                        activity.startActivityForResult(pickerIntent, SELECT_IMAGE_CODE);
                        return;
                    } catch (ActivityNotFoundException | SecurityException fallback) {
                        Log.w(TAG, "Photo picker unavailable; using document picker", fallback);
                    }
                }
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivityForResult(intent, SELECT_IMAGE_CODE);
            } catch (Exception e) {
                Log.e(TAG, "Unable to open image picker", e);
                finish(request, "cancel");
            }
        });
    }

    /**
     * A request started from a different activity is cancelled before the new activity is stored.
     */
    public static void setActivity(Activity activity) {
        PickRequest request = activeRequest;
        if (request != null && request.activity != activity) finish(request, "cancel");
        main_activity = activity;
    }

    /**
     * Runs on the main thread and does nothing if the request was cancelled while the copy ran.
     */
    private static void startCrop(PickRequest request) {
        if (request.finished) return;
        try {
            if (request.activity.isFinishing() || request.activity.isDestroyed()) {
                finish(request, "cancel");
                return;
            }
            // Set before launching so on_activity_result accepts UCrop's result; the crop is fixed
            // at 1:1, with output capped at width×height.
            request.stage = CROPPING;
            UCrop.of(Uri.fromFile(request.inputFile), Uri.fromFile(request.cropFile))
                    .withAspectRatio(1, 1)
                    .withMaxResultSize(request.width, request.height)
                    .start(request.activity);
        } catch (Exception e) {
            Log.e(TAG, "Unable to start image crop", e);
            finish(request, "cancel");
        }
    }
}

/*
 * Drives image_picker.select_local_image from start to finish under Robolectric with native
 * graphics. Each test starts a pick and answers the started picker or uCrop request through the
 * activity's shadow. It then reads the single string the bridge got for the handle, which is
 * either a saved JPEG path or "cancel". Test images are JPEGs painted red on the left and blue on
 * the right, with an EXIF orientation written afterwards, so pixel colours show how the result was
 * turned. The tests cover scaling, orientation, cropping, the cancel paths and removal of the
 * crop's files.
 */
package com.talvimex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.Start;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class image_pickerTest {
    /**
     * Each test gets its own folder, removed after the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    /**
     * Directory handed to the picker; results land in its user_head subfolder.
     */
    private String writable;

    @Before
    public void setUp() throws Exception {
        controller = Start.launch();
        activity = controller.get();
        writable = tmp.newFolder("writable").getPath();
        Lua.reset();
    }

    /** A JPEG whose stored left half is red and right half blue, with an EXIF orientation. */
    private Uri jpeg(int width, int height, int orientation) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLUE);
        // The clip leaves only the left half open, so the second fill paints red there over the
        // blue; at width 4000 the red spans x 0 to 1999.
        canvas.clipRect(0, 0, width / 2, height);
        canvas.drawColor(Color.RED);
        File file = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The orientation is written into the file's metadata, not the pixels, so the picker has
        // to read it and turn the image itself.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return Uri.fromFile(file);
    }

    /** The request that the picker or uCrop was started with, once it has been started. */
    private ShadowActivity.IntentForResult started() throws Exception {
        // The request starts asynchronously, so the looper runs until one appears; peek leaves it
        // in place for the get that follows.
        Lua.idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private void answer(ShadowActivity.IntentForResult request, int resultCode, Intent data) {
        // Delivers the result as the system would, through AppActivity.onActivityResult and on to
        // the picker.
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
    }

    /** The one answer that handle got, after which the handle is released. */
    private String result(int handle) throws Exception {
        // The handle's release marks that the picker is done with it.
        Lua.idleUntil(() -> Cocos2dxLuaJavaBridge.released.contains(handle));
        // Exactly one release and one message: a pick answers once.
        assertEquals(Collections.singletonList(handle), Cocos2dxLuaJavaBridge.released);
        assertEquals(1, Cocos2dxLuaJavaBridge.delivered.size());
        assertEquals(handle, (int) Cocos2dxLuaJavaBridge.delivered.get(0).getKey());
        return Cocos2dxLuaJavaBridge.delivered.get(0).getValue();
    }

    private String pick(int width, int height, boolean equalRatio, Uri image) throws Exception {
        // Crop is off here; the id "u 1" shows up in the file name with its space turned to an
        // underscore.
        image_picker.select_local_image("u 1", writable, width, height, equalRatio, false, 21);
        ShadowActivity.IntentForResult request = started();
        // Without crop, the first request is the system photo picker with request code 120.
        assertEquals(MediaStore.ACTION_PICK_IMAGES, request.intent.getAction());
        assertEquals(120, request.requestCode);
        answer(request, Activity.RESULT_OK, new Intent().setData(image));
        return result(21);
    }

    private static Bitmap decoded(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        assertNotNull(bitmap);
        return bitmap;
    }

    @Test
    public void pickGivesAnUprightScaledJpegUnderUserHead() throws Exception {
        String path = pick(200, 200, true, jpeg(4000, 3000, ExifInterface.ORIENTATION_ROTATE_90));
        File output = new File(path);
        assertEquals(new File(writable, "user_head"), output.getParentFile());
        assertTrue(output.getName().startsWith("image_u_1_"));
        assertTrue(output.getName().endsWith(".jpg"));
        Bitmap bitmap = decoded(path);
        // A stored 4000x3000 image rotated 90 degrees is 3000 wide and 4000 high upright; fitting
        // that into 200x200 with the ratio kept scales by 200/4000 = 0.05, which gives 150x200.
        assertEquals(150, bitmap.getWidth());
        assertEquals(200, bitmap.getHeight());
        // Turned upright: the stored left half is now on top.
        assertEquals(Color.RED, nearest(bitmap.getPixel(75, 30)));
        assertEquals(Color.BLUE, nearest(bitmap.getPixel(75, 170)));
    }

    /** Red or blue, whichever the JPEG pixel is nearer. */
    private static int nearest(int pixel) {
        // JPEG compression shifts exact colours, so whichever channel dominates decides.
        return Color.red(pixel) > Color.blue(pixel) ? Color.RED : Color.BLUE;
    }

    @Test
    public void pickWithCropGoesThroughUCrop() throws Exception {
        // Crop on, handle 22.
        image_picker.select_local_image("u 1", writable, 200, 200, true, true, 22);
        // The first request is the picker; answering it makes the picker start uCrop.
        answer(started(), Activity.RESULT_OK, new Intent().setData(jpeg(800, 600, ExifInterface.ORIENTATION_NORMAL)));

        ShadowActivity.IntentForResult crop = started();
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        assertEquals(UCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        // Equal ratio asks uCrop for a 1:1 aspect, and the target size becomes uCrop's largest
        // result size.
        assertEquals(1f, crop.intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0), 0);
        assertEquals(1f, crop.intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0), 0);
        assertEquals(200, crop.intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0));
        assertEquals(200, crop.intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0));
        // uCrop's input is a file the picker wrote, and its output a file the picker chose; the
        // test later expects both to be deleted.
        File input = new File(((Uri) crop.intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI)).getPath());
        Uri outputUri = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        File output = new File(outputUri.getPath());
        assertTrue(input.isFile());

        // uCrop's own screen writes the square crop to the output it was given.
        Bitmap square = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
        square.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(output)) {
            square.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // uCrop reports success with the output URI as an extra.
        answer(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, outputUri));

        Bitmap bitmap = decoded(result(22));
        // The 600x600 crop is scaled down to the 200x200 target.
        assertEquals(200, bitmap.getWidth());
        assertEquals(200, bitmap.getHeight());
        // The files may be deleted after the answer is sent, so the test waits for both to go.
        Lua.idleUntil(() -> !input.exists() && !output.exists());
        assertFalse(input.exists());
        assertFalse(output.exists());
    }

    @Test
    public void cancels() throws Exception {
        image_picker.select_local_image("u", writable, 200, 200, true, false, 31);
        // Picker cancelled: answered "cancel".
        answer(started(), Activity.RESULT_CANCELED, null);
        assertEquals("cancel", result(31));

        Lua.reset();
        image_picker.select_local_image("u", writable, 200, 200, true, true, 32);
        answer(started(), Activity.RESULT_OK, new Intent().setData(jpeg(80, 60, ExifInterface.ORIENTATION_NORMAL)));
        // uCrop failing after an image was picked is also answered "cancel".
        answer(started(), UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, new RuntimeException("crop failed")));
        assertEquals("cancel", result(32));

        Lua.reset();
        // A zero width is answered "cancel" on its own, with no picker result given.
        image_picker.select_local_image("u", writable, 0, 200, true, false, 33);
        assertEquals("cancel", result(33));
        Lua.reset();
        // An empty writable path likewise ends as "cancel".
        image_picker.select_local_image("u", "", 200, 200, true, false, 34);
        assertEquals("cancel", result(34));

        Lua.reset();
        image_picker.select_local_image("u", writable, 200, 200, true, false, 35);
        image_picker.select_local_image("u", writable, 200, 200, true, false, 36);
        // A second pick while the first is open: the newer one, 36, is answered "cancel" at once,
        // and 35 stays open.
        assertEquals("cancel", result(36));
        Lua.reset();
        // Destroying the activity answers the still-open pick, 35, with "cancel" through
        // AppActivity.onDestroy.
        controller.pause().stop().destroy();
        assertEquals("cancel", result(35));
    }

    @Test
    public void orientationAndScalingRules() throws Exception {
        // Not equal ratio: stretched to the target.
        Bitmap stretched = decoded(pick(200, 200, false, jpeg(4000, 3000, ExifInterface.ORIENTATION_ROTATE_90)));
        // 4000x3000 turned is 3000x4000, and with the ratio not kept both sides go to 200.
        assertEquals(Arrays.asList(200, 200), Arrays.asList(stretched.getWidth(), stretched.getHeight()));

        // Smaller than the target: never enlarged. Mirrored: the stored left half is now right.
        Lua.reset();
        // 100x80 already fits in 200x200, so it stays 100x80; a mirror does not swap width and
        // height.
        Bitmap small = decoded(pick(200, 200, true, jpeg(100, 80, ExifInterface.ORIENTATION_FLIP_HORIZONTAL)));
        assertEquals(Arrays.asList(100, 80), Arrays.asList(small.getWidth(), small.getHeight()));
        // x 10 lies in the left half, which is blue after the mirror; x 90 is red.
        assertEquals(Color.BLUE, nearest(small.getPixel(10, 40)));
        assertEquals(Color.RED, nearest(small.getPixel(90, 40)));
    }
}

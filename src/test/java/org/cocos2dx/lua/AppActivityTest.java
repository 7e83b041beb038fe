/*
 * Robolectric tests of the manifest's launcher activity as started through Start. It must run as
 * an AppActivity inside GameApplication and be published to both AppActivity.instance and
 * talvimex_api. talvimex_api.is_background must follow its stop and start, and its decor view must
 * take padding from display-cutout insets only.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

import com.talvimex.app.talvimex_api;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Before
    public void setUp() {
        // lifecycle_tag is static, so a value left by another test is cleared before each launch.
        talvimex_api.lifecycle_tag = 0;
    }

    @Test
    public void startLaunchesAppActivityInGameApplication() throws Exception {
        Activity activity = Start.launch().get();
        assertTrue(RuntimeEnvironment.getApplication() instanceof GameApplication);
        assertTrue(activity instanceof AppActivity);
        // Start.launch runs setup(), which drives the activity to resumed and makes its window
        // visible, so the decor view is already attached.
        assertTrue(activity.getWindow().getDecorView().isAttachedToWindow());
        assertSame(activity, AppActivity.instance);
        assertSame(activity, talvimex_api.get_activity());
    }

    @Test
    public void backgroundOnceTheStartedActivityStops() throws Exception {
        ActivityController<? extends Activity> controller = Start.launch();
        assertFalse(talvimex_api.is_background(controller.get()));
        controller.pause().stop();
        assertTrue(talvimex_api.is_background(controller.get()));
        // start() alone, without resume, is enough to leave the background.
        controller.start();
        assertFalse(talvimex_api.is_background(controller.get()));
    }

    @Test
    public void decorViewIsPaddedByTheCutoutInsetsAlone() throws Exception {
        View decor = Start.launch().get().getWindow().getDecorView();
        WindowInsets insets = new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.displayCutout(), Insets.of(12, 80, 0, 0))
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 50, 0, 30))
                .build();
        // Cutout insets are 12 left and 80 top, system-bar insets 50 top and 30 bottom; the
        // expected padding of 12, 80, 0, 0 means the bars' 30 at the bottom is dropped and their
        // 50 at the top is not added to the cutout's 80.
        decor.dispatchApplyWindowInsets(insets);
        assertEquals(12, decor.getPaddingLeft());
        assertEquals(80, decor.getPaddingTop());
        assertEquals(0, decor.getPaddingRight());
        assertEquals(0, decor.getPaddingBottom());
    }
}

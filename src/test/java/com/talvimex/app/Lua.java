package com.talvimex.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The Lua side of a test: what reached the bridge, waited for while the main looper runs. */
final class Lua {
    private Lua() {
    }

    static void reset() {
        Cocos2dxLuaJavaBridge.delivered.clear();
        Cocos2dxLuaJavaBridge.released.clear();
    }

    /** Runs the main looper, while other threads work, until done holds, for 10 s at most. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) break;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** Waits until at least count strings have reached Lua. */
    static List<Map.Entry<Integer, String>> await(int count) throws InterruptedException {
        idleUntil(() -> Cocos2dxLuaJavaBridge.delivered.size() >= count);
        return Cocos2dxLuaJavaBridge.delivered;
    }
}

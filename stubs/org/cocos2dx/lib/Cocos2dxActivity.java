// Stand-in for the Cocos2d-x engine's activity (org.cocos2dx.lib), which is not in this
// repository: no GL and no Lua VM. It keeps the last created activity for getContext() and
// creates the Cocos2dxGLSurfaceView; runOnGLThread runs on the main looper, which stands in for
// the GL thread.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
    private static Context sContext;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        new Cocos2dxGLSurfaceView(this);
    }

    public void runOnGLThread(Runnable runnable) {
        Cocos2dxGLSurfaceView.getInstance().queueEvent(runnable);
    }
}

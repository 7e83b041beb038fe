// Stand-in for the Cocos2d-x Lua bridge (org.cocos2dx.lib): there is no Lua VM here. It keeps, in
// order, each (handle, string) delivered to a Lua function and each handle released, and logs
// them: that is what a run or a test reads as what reached Lua.
package org.cocos2dx.lib;

import android.util.Log;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Cocos2dxLuaJavaBridge {
    private static final String TAG = "LuaJavaBridge";
    public static final List<Map.Entry<Integer, String>> delivered = new ArrayList<>();
    public static final List<Integer> released = new ArrayList<>();

    public static int callLuaFunctionWithString(int luaFunctionId, String value) {
        Log.i(TAG, "call " + luaFunctionId + ": " + value);
        delivered.add(new AbstractMap.SimpleEntry<>(luaFunctionId, value));
        return 0;
    }

    public static int releaseLuaFunction(int luaFunctionId) {
        Log.i(TAG, "release " + luaFunctionId);
        released.add(luaFunctionId);
        return 0;
    }
}

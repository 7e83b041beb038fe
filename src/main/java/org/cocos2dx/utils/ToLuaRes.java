package org.cocos2dx.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A result for Lua: a flat JSON object of string values, in the order they are set. Setting a key
 * again replaces its value.
 */
public class ToLuaRes {
    private final JSONObject json = new JSONObject();

    public void setKeyValue(String key, String value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getJson() {
        return json.toString();
    }
}

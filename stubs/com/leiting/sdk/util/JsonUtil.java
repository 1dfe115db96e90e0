package com.leiting.sdk.util;

import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the Leiting SDK's JSON helper, handing on to org.json.
 */
public class JsonUtil {

    private static final JsonUtil INSTANCE = new JsonUtil();

    public static JsonUtil getInstance() {
        return INSTANCE;
    }

    public String toJson(Map<String, Object> map) {
        return new JSONObject(map).toString();
    }
}

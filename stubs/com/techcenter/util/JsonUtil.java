package com.techcenter.util;

import com.google.gson.Gson;

/**
 * 框架替身（stand-in）：com.techcenter 的 JSON 工具，交给 Gson。
 */
public class JsonUtil {

    public static String convert2Json(Object object) {
        return new Gson().toJson(object);
    }
}

/*
 * Shares one Gson instance for every conversion. A Gson instance can be reused across threads, so
 * calls need no locking.
 */
package com.callalin.core.util;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * JSON to and from objects, through gson.
 */
public class NXJsonUtil {
    private static final Gson gson = new Gson();

    public static String toJsonString(Object object) {
        return gson.toJson(object);
    }

    public static <T> T fromObject(String json, Class<T> clazz) {
        // A null or empty json gives null instead of throwing.
        return gson.fromJson(json, clazz);
    }

    public static <T> T fromObject(String json, Type type) {
        return gson.fromJson(json, type);
    }
}

package com.widget;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SimplePropertyPreFilter;

import java.util.List;

/**
 * fastjson behind one door: bad or null input gives null instead of an exception.
 */
public class JSONProxy {

    public static <T> T parseObject(String json, Class<T> clazz) {
        if (json == null) return null;
        try {
            return JSON.parseObject(json, clazz);
        } catch (Exception e) {
            Logger.e(e);
            return null;
        }
    }

    public static <T> List<T> parseArray(String json, Class<T> clazz) {
        if (json == null) return null;
        try {
            return JSON.parseArray(json, clazz);
        } catch (Exception e) {
            Logger.e(e);
            return null;
        }
    }

    /** Only the named fields of obj's own class are written; nested objects keep all theirs. */
    public static String toJSONString(Object obj, String... fields) {
        try {
            return JSON.toJSONString(obj, new SimplePropertyPreFilter(obj.getClass(), fields));
        } catch (Exception e) {
            Logger.e(e);
            return null;
        }
    }
}

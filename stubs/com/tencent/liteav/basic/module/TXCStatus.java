// Stand-in for the real-time audio/video engine SDK (the maker's, with native code, servers and devices),
// written from this project's calls: the status store, values by id, key and stream
// (the two-argument readers read stream 0).
package com.tencent.liteav.basic.module;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TXCStatus {
    private static final Map<String, Object> values = new ConcurrentHashMap<>();

    public static void a(String id, int key, int stream, Object value) {
        values.put(id + "/" + key + "/" + stream, value);
    }

    public static String b(String id, int key) {
        Object value = values.get(id + "/" + key + "/0");
        return value == null ? "" : value.toString();
    }

    public static int c(String id, int key) {
        return c(id, key, 0);
    }

    public static int c(String id, int key, int stream) {
        Object value = values.get(id + "/" + key + "/" + stream);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }
}

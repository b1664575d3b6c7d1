// Stand-in for the real-time audio/video engine SDK (the maker's, with native code, servers and devices),
// written from this project's calls: the engine's config, answered from one small table (ms).
package com.tencent.liteav.basic.e;

import java.util.HashMap;
import java.util.Map;

public class b {
    private static final b instance = new b();
    private final Map<String, Float> table = new HashMap<>();

    private b() {
        table.put("ILiveRoom/MinCacheTime", 800f);
        table.put("ILiveRoom/MaxCacheTime", 2000f);
        table.put("ILiveRoom/Rtc_MinCacheTime", 200f);
        table.put("ILiveRoom/Rtc_MaxCacheTime", 1000f);
    }

    public static b a() {
        return instance;
    }

    public float a(String section, String key) {
        Float value = table.get(section + "/" + key);
        return value == null ? 0 : value;
    }
}

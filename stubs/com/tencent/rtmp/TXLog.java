// Stand-in for the real-time audio/video engine SDK (the maker's, with native code, servers and devices),
// written from this project's calls: the public log, which is the engine's log.
package com.tencent.rtmp;

import com.tencent.liteav.basic.log.TXCLog;

public class TXLog {
    public static void i(String tag, String msg) {
        TXCLog.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        TXCLog.w(tag, msg);
    }
}

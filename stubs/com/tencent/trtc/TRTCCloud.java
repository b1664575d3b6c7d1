// Stand-in for the real-time audio/video engine SDK (the maker's, with native code, servers and devices),
// written from this project's calls: the engine's log folder and its music notifier.
package com.tencent.trtc;

import com.tencent.liteav.basic.log.TXCLog;

import java.io.File;

public abstract class TRTCCloud {
    public static void setLogDirPath(String path) {
        new File(path).mkdirs();
        TXCLog.logDir = path;
    }

    public interface BGMNotify {
        void onBGMStart(int errCode);

        void onBGMProgress(long progressMs, long durationMs);

        void onBGMComplete(int errCode);
    }
}

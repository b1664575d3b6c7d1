// Stand-in for the real-time audio/video engine SDK (the maker's, with native code, servers and devices),
// written from this project's calls: the log, to android.util.Log and to trtc.log in the folder
// that TRTCCloud.setLogDirPath names.
package com.tencent.liteav.basic.log;

import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;

public class TXCLog {
    public static volatile String logDir;

    public static void d(String tag, String msg) {
        log(Log.DEBUG, "D", tag, msg);
    }

    public static void i(String tag, String msg) {
        log(Log.INFO, "I", tag, msg);
    }

    public static void w(String tag, String msg) {
        log(Log.WARN, "W", tag, msg);
    }

    public static void e(String tag, String msg) {
        log(Log.ERROR, "E", tag, msg);
    }

    private static synchronized void log(int priority, String level, String tag, String msg) {
        Log.println(priority, tag, String.valueOf(msg));
        String dir = logDir;
        if (dir != null) {
            try (FileWriter writer = new FileWriter(dir + "/trtc.log", true)) {
                writer.write(System.currentTimeMillis() + " " + level + "/" + tag + ": " + msg + "\n");
            } catch (IOException e) {
                Log.e("TXCLog", "cannot write to " + dir, e);
            }
        }
    }
}

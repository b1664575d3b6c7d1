// Stand-in for the real-time audio/video engine SDK (the maker's, with native code, servers and devices),
// written from this project's calls: the data report, kept in events and logged
// (there is no report server here).
package com.tencent.liteav.basic.datareport;

import com.tencent.liteav.basic.log.TXCLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TXCDRApi {
    /** Each report as "eventId code sdkAppId userId roomId msg extra". */
    public static final List<String> events = new CopyOnWriteArrayList<>();

    public static void reportAVRoomEvent(int sdkAppId, String userId, String roomId, int eventId, int code, String msg, String extra) {
        String event = eventId + " " + code + " " + sdkAppId + " " + userId + " " + roomId + " " + msg + " " + extra;
        events.add(event);
        TXCLog.i("TXCDRApi", event);
    }
}

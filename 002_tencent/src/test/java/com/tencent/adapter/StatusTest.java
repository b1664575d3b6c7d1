/*
 * Checks how the adapter turns engine events, warnings and statistics into delegate calls, and how
 * the log path, audio mode and bitrate settings reach the engine. Events are fed straight into the
 * adapter or the engine, with bundle building their parameter Bundles. The recorded lines or
 * TXILiveRoomStatus lists are then compared with exact expected values. A remote engine for user
 * 2002 joins first wherever per-user conversion is checked.
 */
package com.tencent.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.tencent.iliveroom.TXILiveRoomDefine;
import com.tencent.liteav.basic.module.TXCStatus;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCStatistics;
import com.tencent.trtc.impl.TRTCRoomInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StatusTest extends RoomTestSupport {
    private static Bundle bundle(String key, Object value) {
        Bundle bundle = new Bundle();
        // Integer values go in as ints and anything else is cast to String, so another type would
        // throw ClassCastException.
        if (value instanceof Integer) {
            bundle.putInt(key, (Integer) value);
        } else {
            bundle.putString(key, (String) value);
        }
        return bundle;
    }

    @Test
    public void statisticsEventsAndWarningsReachTheDelegate() {
        join(1);
        room.onStatistics(new TRTCStatistics());
        // Empty statistics still yield an onStatus for the room.
        assertTrue(calls.contains("onStatus " + roomName + " 0"));
        remote(2002, roomName, null, false);
        await("onRoomBroadcasterIn 2002");

        engine.notifyEvent("2002", 1008, bundle("EVT_PARAM1", 1));
        engine.notifyEvent("2002", 2008, bundle("EVT_PARAM1", 2));
        engine.onVideoQosChanged(0, 640, 360, 15, 800, 0, 0);
        // Warnings name users by tiny ID, which the expected line shows mapped back to 2002.
        String tinyId = ((TRTCRoomInfo) field(engine, "mRoomInfo")).getUser("2002").strTinyID;
        room.onWarning(1103, "poor network", bundle("EVT_USERID", tinyId));
        room.onWarning(2105, "video lag", null);
        room.onTryToReconnect();
        room.onCameraDidReady();
        room.onMicDidReady();
        // Only lines after the remote's arrival are compared, in order. Engine events 1008 and
        // 2008 become 13003 and 13006 for 2002, the QoS change gives 13008 and 13009 for the local
        // user, and warning 2105 without a bundle becomes event 13012 for user 0.
        assertEquals(List.of("onEvent 2002 13003", "onEvent 2002 13006", "onEvent 1001 13008", "onEvent 1001 13009",
                "onWarning 2002 12003 poor network (1103)", "onEvent 0 13012", "onWarning 1001 12001 网络断开连接，正在重新进房",
                "onEvent 1001 13002", "onEvent 1001 2027"), calls.subList(calls.indexOf("onRoomBroadcasterIn 2002") + 1, calls.size()));
    }

    @Test
    public void statisticsAreConvertedPerUser() {
        List<ArrayList<TXILiveRoomDefine.TXILiveRoomStatus>> reports = new ArrayList<>();
        room.addDelegate(new TXILiveRoomDelegateAdapter() {
            @Override
            public void onStatus(String roomName, ArrayList<TXILiveRoomDefine.TXILiveRoomStatus> status) {
                reports.add(status);
            }
        });
        join(1);
        remote(2002, roomName, null, false);
        await("onRoomBroadcasterIn 2002");
        String tinyId = ((TRTCRoomInfo) field(engine, "mRoomInfo")).getUser("2002").strTinyID;
        // Per the assertions below, 2000 stored under 13003 for the first id appears as local
        // videoGop 2. The remote's 12 and 8 under 6012 and 6013 appear as 4 jitter and 8 decoder
        // cache frames.
        TXCStatus.a("18446744073709551615", 13003, 2, 2000);
        TXCStatus.a(tinyId, 6012, 2, 12);
        TXCStatus.a(tinyId, 6013, 2, 8);

        TRTCStatistics statistics = new TRTCStatistics();
        statistics.rtt = 40;
        statistics.localArray = new ArrayList<>();
        statistics.localArray.add(new TRTCStatistics.TRTCLocalStatistics());
        statistics.localArray.get(0).audioBitrate = 48;
        statistics.remoteArray = new ArrayList<>();
        statistics.remoteArray.add(new TRTCStatistics.TRTCRemoteStatistics());
        statistics.remoteArray.get(0).userId = "2002";
        statistics.remoteArray.get(0).audioBitrate = 100;
        room.onStatistics(statistics);

        // The local user comes first and the remote second. The remote copies rtt 40, and bitrates
        // 48 and 100 are expected as 67 and 141.
        TXILiveRoomDefine.TXILiveRoomStatus local = reports.get(0).get(0);
        TXILiveRoomDefine.TXILiveRoomStatus remote = reports.get(0).get(1);
        assertEquals(1001, local.userId);
        assertEquals(67, local.audioBitrate);
        assertEquals(2, local.videoGop);
        assertEquals(2002, remote.userId);
        assertEquals(141, remote.audioBitrate);
        assertEquals(40, remote.rtt);
        assertEquals(4, remote.videoJitterCacheFrames);
        assertEquals(8, remote.videoDecoderCacheFrames);

        // A new 6012 value of 5 is reported unchanged in the next round.
        TXCStatus.a(tinyId, 6012, 2, 5);
        room.onStatistics(statistics);
        assertEquals(5, reports.get(1).get(1).videoJitterCacheFrames);

        // Without a remote list only the local entry is reported.
        statistics.remoteArray = null;
        room.onStatistics(statistics);
        assertEquals(1, reports.get(2).size());
    }

    @Test
    public void logPathAudioModeAndBitrateReachTheEngine() throws Exception {
        File dir = Files.createTempDirectory("logs").toFile();
        // Set before joining so that the join's enterRoom line is written to trtc.log in that
        // folder.
        room.setLogPath(dir.getPath());
        join(1);
        room.setAudioMode(1);
        room.setCustomVideoParam(null, 1200);
        assertEquals(1, field(engine, "mAudioRoute"));
        assertEquals(1200, ((TRTCCloudDef.TRTCVideoEncParam) field(engine, "mVideoEncParam")).videoBitrate);
        assertTrue(new String(Files.readAllBytes(new File(dir, "trtc.log").toPath())).contains("enterRoom " + roomName));
    }
}

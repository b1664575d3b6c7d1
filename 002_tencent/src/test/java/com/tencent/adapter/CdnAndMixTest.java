/*
 * Checks the CDN relay and cloud mix calls against a LiveInterfaceServer created with port 0 for
 * each test. The tests pass the server's URL to the room through the liveinterface.url system
 * property. Each result is checked by awaiting the exact callback line that Recorder writes.
 */
package com.tencent.adapter;

import com.tencent.iliveroom.TXILiveRoomDefine;

import java.util.ArrayList;

import liveinterface.LiveInterfaceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CdnAndMixTest extends RoomTestSupport {
    private LiveInterfaceServer server;

    @Before
    public void startServer() throws Exception {
        server = new LiveInterfaceServer(0);
        System.setProperty("liveinterface.url", server.url());
    }

    @After
    public void stopServer() {
        // Clearing the property stops a later test from picking up this test's URL.
        System.clearProperty("liveinterface.url");
        server.stop();
    }

    @Test
    public void cdnRelayStartsAndStopsAndAStopWithoutRelayIsRejected() {
        join(1);
        room.startPublishCDNStream("rtmp://cdn.example/live/room");
        await("onStartPublishCDNStream 0");
        room.stopPublishCDNStream();
        await("onStopPublishCDNStream 0");
        // A second stop, with no relay running, must report the server's not-found status as a
        // callback code equal to its negation minus 200000.
        room.stopPublishCDNStream();
        await("onStopPublishCDNStream " + (-LiveInterfaceServer.NOT_FOUND - 200000));
    }

    @Test
    public void cloudMixIsSetAndCleared() {
        join(1);
        TXILiveRoomDefine.TXILiveRoomTranscodingConfig config = new TXILiveRoomDefine.TXILiveRoomTranscodingConfig();
        config.videoWidth = 720;
        config.videoHeight = 1280;
        config.mixUsers = new ArrayList<>();
        TXILiveRoomDefine.TXILiveRoomMixUser user = new TXILiveRoomDefine.TXILiveRoomMixUser();
        user.roomId = roomName;
        user.userId = 1001;
        user.width = 720;
        user.height = 1280;
        config.mixUsers.add(user);
        // The mix holds one user who fills the whole 720 by 1280 canvas, and both setting and
        // clearing it report 0.
        room.setMixTranscodingConfig(config);
        await("onSetMixTranscodingConfig 0");
        room.clearMixTranscodingConfig();
        await("onClearMixTranscodingConfig 0");
    }
}

/*
 * Checks how the room handles other users: arrivals, mutes, first frames and departures, remote
 * video rendering onto surfaces, custom messages in both directions, and linking to another room
 * with retries. Remote users are extra TRTCCloudImpl instances returned by remote(). Their side is
 * observed either through remoteListener, which logs custom commands and SEI messages into
 * remoteCalls, or by reading their room info by field name. ShownSurfaceView supplies a view whose
 * holder keeps returning one Surface, so the renders can be matched by surface identity.
 */
package com.tencent.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.tencent.liteav.renderer.a;
import com.tencent.trtc.TRTCCloudListener;
import com.tencent.trtc.impl.TRTCCloudImpl;
import com.tencent.trtc.impl.TRTCRoomInfo;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

public class RemoteUsersTest extends RoomTestSupport {
    private final List<String> remoteCalls = new CopyOnWriteArrayList<>();
    /**
     * Only custom command and SEI messages are logged, each with the sender id and its payload
     * decoded as text.
     */
    private final TRTCCloudListener remoteListener = new TRTCCloudListener() {
        @Override
        public void onRecvCustomCmdMsg(String userId, int cmdID, int seq, byte[] message) {
            remoteCalls.add("cmd " + userId + " " + cmdID + " " + new String(message));
        }

        @Override
        public void onRecvSEIMsg(String userId, byte[] data) {
            remoteCalls.add("sei " + userId + " " + new String(data));
        }
    };

    /** A SurfaceView attached to a window whose surface is valid. */
    private static class ShownSurfaceView extends SurfaceView {
        /**
         * The holder returns one Surface, built over SurfaceTexture 0, for the whole life of the
         * view, so every lookup yields the same object.
         */
        private final SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            private final Surface surface = new Surface(new SurfaceTexture(0));

            @Override
            public Surface getSurface() {
                return surface;
            }
        };

        ShownSurfaceView() {
            super(RuntimeEnvironment.getApplication());
            ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).addView(this, new WindowManager.LayoutParams());
        }

        @Override
        public SurfaceHolder getHolder() {
            return holder;
        }
    }

    /**
     * Looks the user up in the engine's mRoomInfo by the decimal form of the id, and returns that
     * user's video render, or null if the user is unknown.
     */
    private a render(long userId) {
        TRTCRoomInfo.UserInfo user = ((TRTCRoomInfo) field(engine, "mRoomInfo")).getUser(String.valueOf(userId));
        return user == null ? null : (a) user.render.getVideoRender();
    }

    @Test
    public void remoteUsersComeMuteShowVideoAndGo() {
        join(1);
        // In this test the remote's arrival is followed by an audio-muted true callback before the
        // remote unmutes.
        TRTCCloudImpl remote = remote(2002, roomName, null, true);
        await("onRoomBroadcasterIn 2002");
        await("onRoomAudioMuted 2002 true");
        remote.muteLocalAudio(false);
        await("onRoomAudioMuted 2002 false");
        remote.muteLocalVideo(true);
        await("onRoomVideoMuted 2002 true");
        // The first audio and video frames of a remote user are reported as onEvent lines carrying
        // that user's id, and the first video frame also as onRoomHasVideo.
        room.onFirstAudioFrame("2002");
        room.onFirstVideoFrame("2002", 640, 360);
        assertTrue(calls.containsAll(List.of("onEvent 2002 13011", "onEvent 2002 13010", "onRoomHasVideo 2002")));
        remote.exitRoom();
        await("onRoomBroadcasterOut 2002");
    }

    @Test
    public void remoteRendersBindRebindResizeAndStop() {
        join(2);
        remote(2002, roomName, null, false);
        remote(2003, roomName, null, false);
        await("onRoomBroadcasterIn 2003");
        ShownSurfaceView view = new ShownSurfaceView();
        Surface surface = view.getHolder().getSurface();

        // Binding a view to 2002 gives that user's render the view's surface, and setSurfaceSize
        // then reaches the render as its width and height.
        room.startRemoteRender(2002, view);
        until(() -> render(2002) != null && render(2002).surface == surface);
        room.setSurfaceSize(2002, 640, 360);
        until(() -> render(2002).width == 640 && render(2002).height == 360);

        // One view serves one user at a time: binding it to 2003 takes the surface away from
        // 2002's render.
        room.startRemoteRender(2003, view);
        until(() -> render(2003) != null && render(2003).surface == surface);
        assertNull(render(2002).surface);

        // Stopping 2003's render removes it from the user, so render() yields null; binding the
        // same view to 2002 again restores its surface.
        room.stopRemoteRender(2003);
        until(() -> render(2003) == null);
        room.startRemoteRender(2002, view);
        until(() -> render(2002).surface == surface);
        // Moving 2002 to another view switches the render to that view's surface and leaves no
        // callbacks registered on the old holder.
        ShownSurfaceView other = new ShownSurfaceView();
        room.startRemoteRender(2002, other);
        until(() -> render(2002).surface == other.getHolder().getSurface());
        assertTrue(((ShadowSurfaceView.FakeSurfaceHolder) view.getHolder()).getCallbacks().isEmpty());
        room.stopAllRemoteRender();
        until(() -> render(2002) == null);
    }

    @Test
    public void mutesReachTheRemoteSideAndTheLocalReceivers() {
        join(1);
        TRTCCloudImpl remote = remote(2002, roomName, null, false);
        await("onRoomBroadcasterIn 2002");
        TRTCRoomInfo remoteRoom = (TRTCRoomInfo) field(remote, "mRoomInfo");
        room.muteLocalAudio(true);
        room.muteLocalVideo(true);
        // The remote reads the local user's mute state from mixus: 3 with both audio and video
        // muted, then 2 once only video stays muted.
        until(() -> remoteRoom.getUser("1001").mixus == 3);
        room.muteLocalAudio(false);
        until(() -> remoteRoom.getUser("1001").mixus == 2);

        // The main stream key is the user's tinyID followed by "/2". Muting 2002's video removes
        // it from mDownStreams, and unmuting all video adds it back.
        String mainStream = ((TRTCRoomInfo) field(engine, "mRoomInfo")).getUser("2002").tinyID + "/2";
        Collection<?> streams = (Collection<?>) field(engine, "mDownStreams");
        room.muteRemoteVideo(2002, true);
        until(() -> !streams.contains(mainStream));
        // A render can be bound while that user's video is muted.
        room.startRemoteRender(2002, new ShownSurfaceView());
        until(() -> render(2002) != null && render(2002).surface != null);
        room.muteAllRemoteVideo(false);
        until(() -> streams.contains(mainStream));

        // Audio mutes are checked right away on the engine: 2002 goes into mMutedRemoteAudio and
        // the mute-all flag is set.
        room.muteRemoteAudio(2002, true);
        assertTrue(((Collection<?>) field(engine, "mMutedRemoteAudio")).contains("2002"));
        room.muteAllRemoteAudio(true);
        assertTrue((boolean) field(engine, "mMuteAllRemoteAudio"));
    }

    @Test
    public void messagesReachTheOtherSide() {
        join(1);
        TRTCCloudImpl remote = remote(2002, roomName, remoteListener, false);
        await("onRoomBroadcasterIn 2002");
        // Both sends return true; the remote receives the stream message as a custom command from
        // 1001 and the sendMessageEx payload as SEI.
        assertTrue(room.sendStreamMessage(5, "hello".getBytes(), true, true));
        assertTrue(room.sendMessageEx("sei".getBytes()));
        until(() -> remoteCalls.containsAll(List.of("cmd 1001 5 hello", "sei 1001 sei")));

        // In the other direction, the remote's custom command arrives as onRecvStreamMessage and
        // its SEI as onRecvMessage.
        remote.sendCustomCmdMsg(6, "hi".getBytes(), true, true);
        remote.sendSEIMsg("back".getBytes(), 1);
        await("onRecvStreamMessage 2002 6 hi");
        await("onRecvMessage 2002 back");
        // A missed-message report is passed on at once as onStreamMessageError, with stream, error
        // and missed count unchanged.
        room.onMissCustomCmdMsg("2002", 6, -1, 3);
        assertTrue(calls.contains("onStreamMessageError 2002 6 -1 3"));
    }

    @Test
    public void connectOtherRoomLinksAndDisconnects() {
        join(1);
        remote(3003, "other", null, false);
        // With user 3003 already in the other room, linking reports 0 and so does unlinking.
        room.connectOtherRoom("other", 3003);
        await("onConnectOtherRoom 3003 0");
        room.disconnectOtherRoom();
        await("onDisconnectOtherRoom 0");
    }

    @Test
    public void connectOtherRoomRetriesEverySecondUntilTheRoomOpensOrThirtyTries() {
        join(1);
        // The room "later" has nobody in it, so advancing 2500 brings no result; once 3003 joins,
        // the next retry, one step of 1000 later, succeeds.
        room.connectOtherRoom("later", 3003);
        advance(2500);
        assertFalse(calls.toString().contains("onConnectOtherRoom"));
        remote(3003, "later", null, false);
        advance(1000);
        await("onConnectOtherRoom 3003 0");

        // For a room that never opens, 29 steps of 1000 are not enough for the failure. It is
        // reported with -102046 after the thirtieth try, and reconnectCount ends at 30.
        room.connectOtherRoom("never", 4004);
        for (int i = 0; i < 29; i++) {
            advance(1000);
        }
        assertFalse(calls.contains("onConnectOtherRoom 4004 -102046"));
        // Each retry waits for the answer of the one before, so the clock may run a little longer.
        for (int i = 0; i < 5 && !calls.contains("onConnectOtherRoom 4004 -102046"); i++) {
            advance(1000);
        }
        assertTrue(calls.contains("onConnectOtherRoom 4004 -102046"));
        assertEquals(30, field(room, "reconnectCount"));
    }
}

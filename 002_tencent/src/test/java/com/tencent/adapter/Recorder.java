/*
 * Turns each room callback into one line of text appended to a list the test owns, so tests can
 * wait for or search exact text such as "onRoomBroadcasterIn 2002". Only some arguments are kept.
 * Room names appear only for join, quit and status. The text argument m is dropped except in
 * onWarning and onError. Byte payloads are decoded with the platform default charset, and onStatus
 * records only the size of the list. A test that expects a line must match this format exactly,
 * spaces included.
 */
package com.tencent.adapter;

import com.tencent.iliveroom.TXILiveRoomDefine;

import java.util.ArrayList;
import java.util.List;

/** Writes each room callback into calls as "name arguments". */
class Recorder extends TXILiveRoomDelegateAdapter {
    /**
     * Lines go straight into the caller's list, not into a copy.
     */
    private final List<String> calls;

    Recorder(List<String> calls) {
        this.calls = calls;
    }

    private void add(String call) {
        calls.add(call);
    }

    @Override public void onJoinRoomSuccess(String r) { add("onJoinRoomSuccess " + r); }
    /**
     * The error text is not recorded, so a failed join shows only the room and the code.
     */
    @Override public void onJoinRoomFailed(String r, int c, String m) { add("onJoinRoomFailed " + r + " " + c); }
    @Override public void onQuitRoomSuccess(String r) { add("onQuitRoomSuccess " + r); }
    /**
     * The room name is left out; the line carries the old and new role.
     */
    @Override public void onRoomRoleChanged(String r, int o, int n) { add("onRoomRoleChanged " + o + " " + n); }
    @Override public void onRoomBroadcasterIn(String r, long u) { add("onRoomBroadcasterIn " + u); }
    @Override public void onRoomBroadcasterOut(String r, long u, int reason) { add("onRoomBroadcasterOut " + u); }
    @Override public void onRoomAudioMuted(String r, long u, boolean m) { add("onRoomAudioMuted " + u + " " + m); }
    @Override public void onRoomVideoMuted(String r, long u, boolean m) { add("onRoomVideoMuted " + u + " " + m); }
    @Override public void onRoomHasVideo(String r, long u) { add("onRoomHasVideo " + u); }
    /**
     * For example, the bytes of "hi" on stream 6 from user 2002 become "onRecvStreamMessage 2002 6
     * hi".
     */
    @Override public void onRecvStreamMessage(String r, long u, int s, byte[] m) { add("onRecvStreamMessage " + u + " " + s + " " + new String(m)); }
    @Override public void onStreamMessageError(String r, long u, int s, int e, int n) { add("onStreamMessageError " + u + " " + s + " " + e + " " + n); }
    @Override public void onRecvMessage(String r, long u, byte[] m) { add("onRecvMessage " + u + " " + new String(m)); }
    /**
     * Only the number of statuses is kept, so an empty list gives "onStatus <room> 0".
     */
    @Override public void onStatus(String r, ArrayList<TXILiveRoomDefine.TXILiveRoomStatus> s) { add("onStatus " + r + " " + s.size()); }
    @Override public void onEvent(long u, int c, String m) { add("onEvent " + u + " " + c); }
    @Override public void onWarning(long u, int c, String m) { add("onWarning " + u + " " + c + " " + m); }
    @Override public void onError(long u, int c, String m) { add("onError " + u + " " + c + " " + m); }
    @Override public void onStartPublishCDNStream(int e, String m) { add("onStartPublishCDNStream " + e); }
    @Override public void onStopPublishCDNStream(int e, String m) { add("onStopPublishCDNStream " + e); }
    @Override public void onSetMixTranscodingConfig(int e, String m) { add("onSetMixTranscodingConfig " + e); }
    @Override public void onClearMixTranscodingConfig(int e, String m) { add("onClearMixTranscodingConfig " + e); }
    @Override public void onConnectOtherRoom(long u, int e, String m) { add("onConnectOtherRoom " + u + " " + e); }
    @Override public void onDisconnectOtherRoom(int e, String m) { add("onDisconnectOtherRoom " + e); }
}

/*
 * Every callback has an empty body, so a subclass overrides only what it needs and the rest are
 * dropped. DelegateDispatcher extends it to fan one call out to many delegates, and Recorder
 * extends it to log each call as text for the tests.
 */
package com.tencent.adapter;

import com.tencent.iliveroom.TXILiveRoomDefine;

import java.util.ArrayList;

/**
 * Room callbacks a caller hands to TrtcRoomAdapter; override the ones of interest.
 */
public class TXILiveRoomDelegateAdapter {
    public void onJoinRoomSuccess(String roomName) {}

    public void onJoinRoomFailed(String roomName, int errCode, String errMsg) {}

    public void onQuitRoomSuccess(String roomName) {}

    public void onRoomRoleChanged(String roomName, int oldRole, int newRole) {}

    public void onRoomBroadcasterIn(String roomName, long userId) {}

    public void onRoomBroadcasterOut(String roomName, long userId, int reason) {}

    public void onRoomAudioMuted(String roomName, long userId, boolean muted) {}

    public void onRoomVideoMuted(String roomName, long userId, boolean muted) {}

    public void onRoomHasVideo(String roomName, long userId) {}

    /**
     * message holds the raw payload bytes; Recorder decodes them with the platform charset.
     */
    public void onRecvStreamMessage(String roomName, long userId, int streamId, byte[] message) {}

    /**
     * In the tests, errCode and missed arrive unchanged from onMissCustomCmdMsg, for example -1
     * and 3.
     */
    public void onStreamMessageError(String roomName, long userId, int streamId, int errCode, int missed) {}

    public void onRecvMessage(String roomName, long userId, byte[] message) {}

    public void onStatus(String roomName, ArrayList<TXILiveRoomDefine.TXILiveRoomStatus> status) {}

    /**
     * The tests see a remote user's first audio and video frames arrive here, carrying that user's
     * id.
     */
    public void onEvent(long userId, int code, String msg) {}

    public void onWarning(long userId, int code, String msg) {}

    public void onError(long userId, int code, String msg) {}

    /**
     * In the tests err is 0 on success.
     */
    public void onStartPublishCDNStream(int err, String errMsg) {}

    public void onStopPublishCDNStream(int err, String errMsg) {}

    public void onSetMixTranscodingConfig(int err, String errMsg) {}

    public void onClearMixTranscodingConfig(int err, String errMsg) {}

    /**
     * err is 0 when the link succeeds; while the other room is not open no result arrives until a
     * retry succeeds or the tries run out.
     */
    public void onConnectOtherRoom(long userId, int err, String errMsg) {}

    public void onDisconnectOtherRoom(int err, String errMsg) {}
}

/*
 * Fans each room callback out to every registered delegate, in the order they were added. It
 * extends the no-op adapter, so it can itself be handed over wherever a single delegate is
 * expected. The list is a CopyOnWriteArrayList, so delegates may be added or removed, from a
 * callback or another thread, while a dispatch loop runs. That loop keeps iterating over the
 * snapshot it started with.
 */
package com.tencent.iliveroom.impl;

import com.tencent.adapter.TXILiveRoomDelegateAdapter;
import com.tencent.iliveroom.TXILiveRoomDefine;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each room callback to every delegate added.
 */
public class DelegateDispatcher extends TXILiveRoomDelegateAdapter {
    /**
     * Each add, remove or clear copies the backing array, which suits a list that changes rarely
     * but is read on every callback. A delegate removed during a dispatch still receives the
     * callback in progress.
     */
    private final List<TXILiveRoomDelegateAdapter> delegates = new CopyOnWriteArrayList<>();

    public void addDelegate(TXILiveRoomDelegateAdapter delegate) {
        // Null is ignored, and a delegate already present is not added again, so each one receives
        // a given callback once however often it is registered.
        if (delegate != null && !delegates.contains(delegate)) {
            delegates.add(delegate);
        }
    }

    /**
     * Removing null or a delegate that was never added leaves the list unchanged.
     */
    public void removeDelegate(TXILiveRoomDelegateAdapter delegate) {
        delegates.remove(delegate);
    }

    /**
     * After clearing, callbacks are still accepted but reach no one.
     */
    public void clearDelegates() {
        delegates.clear();
    }

    @Override
    public void onJoinRoomSuccess(String roomName) {
        // Every override follows this pattern: the arguments pass unchanged to each delegate in
        // insertion order. An exception thrown by one delegate ends the loop, so the delegates
        // after it miss that callback.
        for (TXILiveRoomDelegateAdapter d : delegates) d.onJoinRoomSuccess(roomName);
    }

    @Override
    public void onJoinRoomFailed(String roomName, int errCode, String errMsg) {
        for (TXILiveRoomDelegateAdapter d : delegates) d.onJoinRoomFailed(roomName, errCode, errMsg);
    }

    @Override
    public void onQuitRoomSuccess(String roomName) {
        for (TXILiveRoomDelegateAdapter d : delegates) d.onQuitRoomSuccess(roomName);
    }

    @Override
    public void onRoomRoleChanged(String roomName, int oldRole, int newRole) {
        for (TXILiveRoomDelegateAdapter d : delegates) d.onRoomRoleChanged(roomName, oldRole, newRole);
    }

    @Override
    public void onRoomBroadcasterIn(String roomName, long userId) {
        for (TXILiveRoomDelegateAdapter d : delegates) d.onRoomBroadcasterIn(roomName, userId);
    }

    @Override
    public void onRoomBroadcasterOut(String roomName, long userId, int reason) {
        for (TXILiveRoomDelegateAdapter d : delegates) d.onRoomBroadcasterOut(roomName, userId, reason);
    }

    @Override
    public void onRoomAudioMuted(String roomName, long userId, boolean muted) {
        for (TXILiveRoomDelegateAdapter d : delegates) d.onRoomAudioMuted(roomName, userId, muted);
    }

    @Override
    public void onRoomVideoMuted(String roomName, long userId, boolean muted) {
        for (TXILiveRoomDelegateAdapter d : delegates) d.onRoomVideoMuted(roomName, userId, muted);
    }

    @Override
    public void onRoomHasVideo(String roomName, long userId) {
        for (TXILiveRoomDelegateAdapter d : delegates) d.onRoomHasVideo(roomName, userId);
    }

    @Override
    public void onRecvStreamMessage(String roomName, long userId, int streamId, byte[] message) {
        // The same message array goes to every delegate, so a delegate that writes into it changes
        // what the later ones see.
        for (TXILiveRoomDelegateAdapter d : delegates) d.onRecvStreamMessage(roomName, userId, streamId, message);
    }

    @Override
    public void onStreamMessageError(String roomName, long userId, int streamId, int errCode, int missed) {
        for (TXILiveRoomDelegateAdapter d : delegates) d.onStreamMessageError(roomName, userId, streamId, errCode, missed);
    }

    @Override
    public void onRecvMessage(String roomName, long userId, byte[] message) {
        for (TXILiveRoomDelegateAdapter d : delegates) d.onRecvMessage(roomName, userId, message);
    }

    @Override
    public void onStatus(String roomName, ArrayList<TXILiveRoomDefine.TXILiveRoomStatus> status) {
        // Every delegate receives the same status list object.
        for (TXILiveRoomDelegateAdapter d : delegates) d.onStatus(roomName, status);
    }

    @Override
    public void onEvent(long userId, int code, String msg) {
        for (TXILiveRoomDelegateAdapter d : delegates) d.onEvent(userId, code, msg);
    }

    @Override
    public void onWarning(long userId, int code, String msg) {
        for (TXILiveRoomDelegateAdapter d : delegates) d.onWarning(userId, code, msg);
    }

    @Override
    public void onError(long userId, int code, String msg) {
        for (TXILiveRoomDelegateAdapter d : delegates) d.onError(userId, code, msg);
    }

    @Override
    public void onStartPublishCDNStream(int err, String errMsg) {
        for (TXILiveRoomDelegateAdapter d : delegates) d.onStartPublishCDNStream(err, errMsg);
    }

    @Override
    public void onStopPublishCDNStream(int err, String errMsg) {
        for (TXILiveRoomDelegateAdapter d : delegates) d.onStopPublishCDNStream(err, errMsg);
    }

    @Override
    public void onSetMixTranscodingConfig(int err, String errMsg) {
        for (TXILiveRoomDelegateAdapter d : delegates) d.onSetMixTranscodingConfig(err, errMsg);
    }

    @Override
    public void onClearMixTranscodingConfig(int err, String errMsg) {
        for (TXILiveRoomDelegateAdapter d : delegates) d.onClearMixTranscodingConfig(err, errMsg);
    }

    @Override
    public void onConnectOtherRoom(long userId, int err, String errMsg) {
        for (TXILiveRoomDelegateAdapter d : delegates) d.onConnectOtherRoom(userId, err, errMsg);
    }

    @Override
    public void onDisconnectOtherRoom(int err, String errMsg) {
        for (TXILiveRoomDelegateAdapter d : delegates) d.onDisconnectOtherRoom(err, errMsg);
    }
}

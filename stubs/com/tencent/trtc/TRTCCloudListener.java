// Stand-in for the real-time audio/video engine SDK (the maker's, with native code, servers and devices),
// written from this project's calls: the engine's callbacks, each empty until overridden.
package com.tencent.trtc;

import android.os.Bundle;

/**
 * Carries only a subset of the public listener's callbacks; onRemoteUserEnterRoom and
 * onUserVideoAvailable, for example, are absent here.
 */
public abstract class TRTCCloudListener {
    public void onError(int errCode, String errMsg, Bundle extraInfo) {}

    public void onWarning(int warningCode, String warningMsg, Bundle extraInfo) {}

    public void onEnterRoom(long elapsed) {}

    public void onExitRoom(int reason) {}

    public void onUserEnter(String userId) {}

    public void onUserExit(String userId, int reason) {}

    public void onRecvCustomCmdMsg(String userId, int cmdID, int seq, byte[] message) {}

    public void onMissCustomCmdMsg(String userId, int cmdID, int errCode, int missed) {}

    public void onRecvSEIMsg(String userId, byte[] data) {}

    public void onTryToReconnect() {}

    public void onFirstAudioFrame(String userId) {}

    public void onFirstVideoFrame(String userId, int width, int height) {}

    public void onCameraDidReady() {}

    public void onMicDidReady() {}

    public void onStatistics(TRTCStatistics statistics) {}

    public void onStartPublishCDNStream(int err, String errMsg) {}

    public void onStopPublishCDNStream(int err, String errMsg) {}

    public void onStartCloudMixTranscoding(int err, String errMsg) {}

    public void onStopCloudMixTranscoding(int err, String errMsg) {}

    public void onConnectOtherRoom(String userId, int err, String errMsg) {}

    public void onDisConnectOtherRoom(int err, String errMsg) {}
}

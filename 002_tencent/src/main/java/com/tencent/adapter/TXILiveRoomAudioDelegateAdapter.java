/*
 * Every method has an empty body, so a subclass overrides only the audio callbacks it needs.
 * MediaTest's delegate shows the routing: captured frames arrive at onRecordAudioFrame, per-user
 * played frames at onPlayPcmData and mixed frames at onPlaybackAudioFrame.
 */
package com.tencent.adapter;

import com.tencent.iliveroom.TXILiveRoomDefine;

import java.util.List;

/**
 * Audio callbacks a caller hands to TrtcRoomAdapter.setAudioDelegate; override the ones of
 * interest.
 */
public class TXILiveRoomAudioDelegateAdapter {
    public void onRecordAudioFrame(TXILiveRoomDefine.TXILiveRoomAudioFrame frame) {}

    public void onPlayPcmData(long userId, TXILiveRoomDefine.TXILiveRoomAudioFrame frame) {}

    public void onPlaybackAudioFrame(TXILiveRoomDefine.TXILiveRoomAudioFrame frame) {}

    public void onReportAudioVolumeIndicationOfSpeakers(List<TXIAudioVolumeInfo> volumes) {}

    public void onMusicPlayBegin() {}

    public void onMusicPlayFinish() {}

    public void onMusicPlayError(int errCode) {}

    public void onEffectPlayFinish(int effectId) {}

    public void onEffectPlayError(int effectId, int errCode) {}
}

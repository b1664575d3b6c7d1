package com.tencent.adapter;

import com.tencent.trtc.TRTCCloudDef;

/**
 * Audio frames from the engine: captured, played per user before mixing, and mixed.
 */
public interface TRTCAudioListener {
    void onCapturedAudioData(TRTCCloudDef.TRTCAudioFrame frame);

    void onPlayAudioDataBeforeMixing(TRTCCloudDef.TRTCAudioFrame frame, String userId);

    void onPlayAudioDataAfterMixing(TRTCCloudDef.TRTCAudioFrame frame);
}

package com.tencent.iliveroom;

import java.util.List;

/**
 * The data types of the room API.
 */
public class TXILiveRoomDefine {
    /** Settings of the process-wide room instance. */
    public static class TXILiveConfig {
        public long sdkAppId;
        public long userId;
    }

    /** How a room is joined: local stream, encoding and rendering. */
    public static class TXILiveRoomConfig {
        public boolean autoSampleBufferSize = true;
        /** 2 is custom video capture through sendCustomVideoTexture. */
        public int customModeType;
        public int audioEncQuality = 2;
        public int videoFps = 15;
        public int videoBitrate = 900;
        /** 0 fills the view, any other value fits the video in it. */
        public int renderMode;
    }

    public static class TXILiveSize {
    }

    /** One user's statistics, the local user's or a remote one's. */
    public static class TXILiveRoomStatus {
        public long userId;
        public int appCpu;
        public int sysCpu;
        public int rtt;
        public String serverAddr;
        public int netSpeed;
        public int videoFps;
        public int videoRecvFPS;
        public int videoWidth;
        public int videoHeight;
        public int videoGop;
        public int videoBitrate;
        public int audioBitrate;
        public int videoUpCacheFrames;
        public int audioUpCacheFrames;
        public int audioTotalBytes;
        public int videoTotalBytes;
        public int audioLossRate;
        public int videoLossRate;
        public int videoFecRatio;
        public int audioFecRatio;
        public int audioCacheDuration;
        public int videoCacheDuration;
        public int audioBlockCount;
        public int videoBlockCount;
        public int videoJitterCacheFrames;
        public int videoDecoderCacheFrames;
        public int videoFramesDrop;
    }

    /** 16-bit PCM audio. */
    public static class TXILiveRoomAudioFrame {
        public byte[] audioData;
        public long timestamp;
        public int audioSampleRate;
        public int audioChannels;
    }

    /** One user's place in the cloud mix. */
    public static class TXILiveRoomMixUser {
        public String roomId;
        public long userId;
        public int x;
        public int y;
        public int width;
        public int height;
        public int zOrder;
    }

    /** The cloud mix: output video and audio, and the users mixed into it. */
    public static class TXILiveRoomTranscodingConfig {
        public int videoWidth;
        public int videoHeight;
        public int videoBitrate;
        public int videoFramerate;
        public int videoGOP;
        public int audioSampleRate;
        public int audioBitrate;
        public int audioChannels;
        public String backgroundPicUrl;
        public String mixExtraInfo;
        public List<TXILiveRoomMixUser> mixUsers;
    }
}

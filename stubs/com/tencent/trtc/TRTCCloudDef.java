// Stand-in for the real-time audio/video engine SDK (the maker's, with native code, servers and devices),
// written from this project's calls: the parameter, frame and config types.
package com.tencent.trtc;

import java.util.ArrayList;

public class TRTCCloudDef {
    /**
     * Holds only some fields of the public TRTCParams; fields such as strRoomId, role and
     * streamId, which the public class has, are absent here.
     */
    public static class TRTCParams {
        public int sdkAppId;
        public String userId = "";
        public String userSig = "";
        /** -1 takes the room from strGroupId in businessInfo. */
        public int roomId;
        public String privateMapKey = "";
        public String businessInfo = "";
    }

    public static class TRTCNetworkQosParam {
        public int preference;
        public int controlMode;
    }

    public static class TRTCVideoEncParam {
        public int videoResolution;
        public int videoResolutionMode;
        public int videoFps;
        public int videoBitrate;
    }

    public static class TRTCVideoFrame {
        public int pixelFormat;
        public int textureId;
        public int width;
        public int height;
        public int rotation;
    }

    public static class TRTCAudioFrame {
        public byte[] data;
        public int sampleRate;
        public int channel;
        public long timestamp;
    }

    public static class TRTCPublishCDNParam {
        public int appId;
        public int bizId;
        public String url;
        public boolean enableTranscoding;
    }

    public static class TRTCMixUser {
        public String roomId;
        public String userId;
        public int x;
        public int y;
        public int width;
        public int height;
        public int zOrder;

        public TRTCMixUser(String roomId, String userId, int x, int y, int width, int height, int zOrder) {
            this.roomId = roomId;
            this.userId = userId;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.zOrder = zOrder;
        }
    }

    public static class TRTCTranscodingConfig {
        public int mode;
        public int appId;
        public int bizId;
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
        public ArrayList<TRTCMixUser> mixUsers;
    }
}

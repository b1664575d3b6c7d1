// Stand-in for the real-time audio/video engine SDK (the maker's, with native code, servers and devices),
// written from this project's calls: the statistics the engine reports.
package com.tencent.trtc;

import java.util.ArrayList;

public class TRTCStatistics {
    public int appCpu;
    public int systemCpu;
    public int rtt;
    public ArrayList<TRTCLocalStatistics> localArray;
    public ArrayList<TRTCRemoteStatistics> remoteArray;

    public static class TRTCLocalStatistics {
        public int width;
        public int height;
        public int frameRate;
        public int videoBitrate;
        public int audioBitrate;
    }

    public static class TRTCRemoteStatistics {
        public String userId;
        public int width;
        public int height;
        public int frameRate;
        public int videoBitrate;
        public int audioBitrate;
    }
}

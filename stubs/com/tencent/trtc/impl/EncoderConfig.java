// Stand-in for the real-time audio/video engine SDK (the maker's, with native code, servers and devices),
// written from this project's calls: the encoder configuration: a x b at h fps and c kbps;
// Q is the capture type (2 custom), s whether encoding is on.
package com.tencent.trtc.impl;

public class EncoderConfig {
    public int a;
    public int b;
    public int c;
    public int h;
    public int Q;
    public boolean s;
}

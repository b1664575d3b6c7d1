// Stand-in for the real-time audio/video engine SDK (the maker's, with native code, servers and devices),
// written from this project's calls: one remote member's decoder and render. Nothing is decoded
// here, so its cache and block counters stay 0.
package com.tencent.trtc.impl;

import com.tencent.liteav.renderer.f;

public class RenderAndDec {
    private volatile f videoRender;
    volatile int streamType;
    volatile int renderMode;
    volatile boolean started;
    volatile float cacheTime;
    volatile float minCacheTime;
    volatile float maxCacheTime;

    public f getVideoRender() {
        return videoRender;
    }

    public void setVideoRender(f render) {
        videoRender = render;
    }

    public void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    public void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }

    public void start(boolean video) {
        started = true;
    }

    public long getAudioCacheDuration() {
        return 0;
    }

    public long getAudioBlockCount() {
        return 0;
    }

    public long getVideoBlockCount() {
        return 0;
    }

    public long getVideoDiscardFramesNum() {
        return 0;
    }
}

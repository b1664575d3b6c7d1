// Stand-in for the real-time audio/video engine SDK (the maker's, with native code, servers and devices),
// written from this project's calls: one remote member's decoder and render. Nothing is decoded
// here: the audio cache, block and dropped-frame figures are input, set by a test or a run as the
// network would (0 until set).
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
    public volatile long audioCacheDuration;
    public volatile long audioBlockCount;
    public volatile long videoBlockCount;
    public volatile long videoDiscardFramesNum;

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
        return audioCacheDuration;
    }

    public long getAudioBlockCount() {
        return audioBlockCount;
    }

    public long getVideoBlockCount() {
        return videoBlockCount;
    }

    public long getVideoDiscardFramesNum() {
        return videoDiscardFramesNum;
    }
}

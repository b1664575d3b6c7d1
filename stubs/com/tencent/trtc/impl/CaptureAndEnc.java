// Stand-in for the real-time audio/video engine SDK (the maker's, with native code, servers and devices),
// written from this project's calls: capture and encoding. Effects play PCM WAV files in time
// on the SDK thread; custom video frames go to the encoder, which counts them by size. There is no
// microphone, GL or codec here.
package com.tencent.trtc.impl;

import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

public class CaptureAndEnc {
    private final TRTCCloudImpl engine;
    private final Handler handler;
    private final Map<Integer, Runnable> effects = new HashMap<>();
    final Map<Integer, Double> effectVolumes = new HashMap<>();
    volatile double effectsVolume = 1.0;
    /** i: music kept out of the published stream; j: effects published. */
    volatile boolean bgmLocalOnly;
    volatile boolean effectsPublished;
    volatile int encodedFrames;
    volatile int frameWidth;
    volatile int frameHeight;
    volatile boolean encoderReleased;

    CaptureAndEnc(TRTCCloudImpl engine, Handler handler) {
        this.engine = engine;
        this.handler = handler;
    }

    public void i(boolean localOnly) {
        bgmLocalOnly = localOnly;
    }

    public void j(boolean publish) {
        effectsPublished = publish;
    }

    /** Plays an effect; false when the file does not exist. */
    public synchronized boolean a(final int effectId, String path, boolean loop) {
        if (path == null || !new java.io.File(path).isFile()) {
            return false;
        }
        b(effectId);
        final long duration = TRTCCloudImpl.wavDurationMs(path);
        Runnable end = new Runnable() {
            @Override
            public void run() {
                synchronized (CaptureAndEnc.this) {
                    effects.remove(effectId);
                    effectVolumes.remove(effectId);
                }
                if (duration < 0) {
                    engine.onEffectPlayError(effectId, -1);
                } else {
                    engine.onEffectPlayFinish(effectId);
                }
            }
        };
        if (duration < 0) {
            handler.post(end);
        } else if (!loop) {
            handler.postDelayed(end, duration);
        }
        effects.put(effectId, end);
        effectVolumes.put(effectId, 1.0);
        return true;
    }

    /** Stops one effect. */
    public synchronized void b(int effectId) {
        Runnable end = effects.remove(effectId);
        if (end != null) {
            handler.removeCallbacks(end);
        }
        effectVolumes.remove(effectId);
    }

    /** Stops all effects. */
    public synchronized void l() {
        for (Runnable end : effects.values()) {
            handler.removeCallbacks(end);
        }
        effects.clear();
        effectVolumes.clear();
    }

    /** The volume of all effects. */
    public int a(double volume) {
        effectsVolume = volume;
        return 0;
    }

    /** The volume of one effect; -1 when it is not playing. */
    public synchronized int a(int effectId, double volume) {
        if (!effects.containsKey(effectId)) {
            return -1;
        }
        effectVolumes.put(effectId, volume);
        return 0;
    }

    /** Releases the preprocessor and encoder of custom video. */
    public void A() {
        encoderReleased = true;
    }

    public void a(int textureId, int width, int height, int rotation, boolean convert, javax.microedition.khronos.egl.EGLContext context) {
        encode(width, height);
    }

    public void a(int textureId, int width, int height, int rotation, boolean convert, android.opengl.EGLContext context) {
        encode(width, height);
    }

    private void encode(int width, int height) {
        encoderReleased = false;
        frameWidth = width;
        frameHeight = height;
        encodedFrames++;
    }
}

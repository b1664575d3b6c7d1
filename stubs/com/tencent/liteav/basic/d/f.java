// Stand-in for the real-time audio/video engine SDK (the maker's, with native code, servers and devices),
// written from this project's calls: the GL thread's handler. There is no GL here, so
// message 100 (set up the shared context) does nothing.
package com.tencent.liteav.basic.d;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class f extends Handler {
    /** true: the android.opengl context g is shared; false: the EGL10 context d. */
    public boolean f;
    public javax.microedition.khronos.egl.EGLContext d;
    public android.opengl.EGLContext g;
    public int a;
    public int b;

    public f(Looper looper) {
        super(looper);
    }

    /** Ends the GL thread once the tasks already posted have run. */
    public static void a(f handler, HandlerThread thread) {
        thread.quitSafely();
    }
}

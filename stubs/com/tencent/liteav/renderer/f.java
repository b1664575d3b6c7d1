// Stand-in for the real-time audio/video engine SDK (the maker's, with native code, servers and devices),
// written from this project's calls: a video renderer.
package com.tencent.liteav.renderer;

import android.view.Surface;

public abstract class f {
    /** Draws into this surface; null detaches it. */
    public abstract void a(Surface surface);

    /** The size of the surface drawn into. */
    public abstract void c(int width, int height);
}

// Stand-in for the real-time audio/video engine SDK (the maker's, with native code, servers and devices),
// written from this project's calls: the surface renderer, which keeps its surface and size
// (there is no decoded video to draw here).
package com.tencent.liteav.renderer;

import android.view.Surface;

public class a extends f {
    public volatile Surface surface;
    public volatile int width;
    public volatile int height;

    @Override
    public void a(Surface surface) {
        this.surface = surface;
    }

    @Override
    public void c(int width, int height) {
        this.width = width;
        this.height = height;
    }
}

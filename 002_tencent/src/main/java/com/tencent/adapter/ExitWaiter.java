package com.tencent.adapter;

import android.os.Handler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Posts a runnable to a handler and waits for it to have run.
 */
public class ExitWaiter {
    private final Runnable runnable;

    public ExitWaiter(Runnable runnable) {
        this.runnable = runnable;
    }

    /**
     * Returns whether the runnable ran within ms.
     */
    public boolean runAndWait(Handler handler, long ms) {
        final CountDownLatch done = new CountDownLatch(1);
        boolean posted = handler.post(new Runnable() {
            @Override
            public void run() {
                runnable.run();
                done.countDown();
            }
        });
        try {
            return posted && done.await(ms, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return false;
        }
    }
}

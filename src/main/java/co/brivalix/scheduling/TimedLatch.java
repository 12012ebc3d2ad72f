/*
 * Wraps a CountDownLatch with a count of one (or zero when made released) and a fixed timeout.
 * await discards the timed wait's result, so a caller cannot tell a release from a timeout. Any
 * release after the first does nothing more.
 */
package co.brivalix.scheduling;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A one-shot gate: await returns once release has been called or the timeout has passed,
 * whichever comes first. A latch made released never blocks.
 */
public class TimedLatch {
    private final CountDownLatch latch;
    private final long timeoutMs;

    public TimedLatch(boolean released, long timeoutMs) {
        this.latch = new CountDownLatch(released ? 0 : 1);
        this.timeoutMs = timeoutMs;
    }

    public void release() {
        latch.countDown();
    }

    public void await() throws InterruptedException {
        latch.await(timeoutMs, TimeUnit.MILLISECONDS);
    }
}

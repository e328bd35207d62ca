package ru.meldario.babycam;

import android.os.SystemClock;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * SystemClock.sleep waits for real, five times faster than on a phone, instead of moving
 * Robolectric's clock: the app's background loops then wait as they would, and the main looper's
 * timers run only when a test moves the clock. As on a phone, an interrupt does not cut it short.
 */
@Implements(SystemClock.class)
public class RealSleep extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
        long until = System.currentTimeMillis() + millis / 5;
        boolean interrupted = false;
        for (long left; (left = until - System.currentTimeMillis()) > 0; ) {
            try {
                Thread.sleep(left);
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
    }
}

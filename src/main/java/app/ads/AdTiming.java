/*
 * Answers two time-window questions with millisecond arithmetic; both return false when
 * currentTime precedes the stored time, so a backwards clock counts as neither fresh nor expired.
 */
package app.ads;

import java.util.concurrent.TimeUnit;

/** Time windows for a cached interstitial and for the gap between two shows. */
abstract class AdTiming {
    private static final long FRESH_MILLIS = TimeUnit.HOURS.toMillis(1);
    private static final long EXPIRY_MILLIS = TimeUnit.HOURS.toMillis(2);

    static boolean isFresh(long createdAt, long currentTime) {
        return currentTime >= createdAt && currentTime - createdAt < FRESH_MILLIS;
    }

    static boolean isExpired(long lastShownAt, long currentTime) {
        return currentTime >= lastShownAt && currentTime - lastShownAt > EXPIRY_MILLIS;
    }
}

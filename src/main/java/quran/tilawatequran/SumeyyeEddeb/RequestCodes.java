package quran.tilawatequran.SumeyyeEddeb;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for pending intents. Every code is new within the process, so two
 * pending intents that differ only in their extras are never merged by the system.
 */
final class RequestCodes {
    private RequestCodes() {
    }

    /**
     * Returns a request code that has not been returned before.
     *
     * @return the next request code.
     */
    static int next() {
        return RequestCodes.COUNTER.getAndIncrement();
    }

    /**
     * The first code is kept well above the small fixed codes the screens use for permissions.
     */
    private static final AtomicInteger COUNTER = new AtomicInteger(1000);
}

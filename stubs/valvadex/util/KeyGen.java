// Stand-in for the APM agent (the host), which cannot be had here: unique keys.
package valvadex.util;

import java.util.concurrent.atomic.AtomicLong;

public class KeyGen {

    private static final AtomicLong last = new AtomicLong();

    public static long next() {
        return last.incrementAndGet();
    }
}

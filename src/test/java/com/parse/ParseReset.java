package com.parse;

/**
 * Parse's static state outlives each test's Application in the same JVM, and a second
 * Parse.initialize throws: this undoes it after each test.
 */
public final class ParseReset {

    private ParseReset() {
    }

    public static void reset() {
        // The command cache's onDestroy fails under Robolectric (no connectivity notifier).
        Parse.eventuallyQueue = null;
        Parse.destroy();
    }
}

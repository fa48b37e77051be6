package com.parse;

/**
 * Parse's static state outlives each test's Application in the same JVM, and a second
 * Parse.initialize throws: this undoes it after each test, as Parse.destroy does, without the
 * command cache's onDestroy, which fails under Robolectric (no connectivity notifier). Parse
 * creates that cache on a background thread after initialize, so it may come at any time.
 */
public final class ParseReset {

    private ParseReset() {
    }

    public static void reset() {
        // Dropped without its onDestroy, the step Parse.destroy takes and Robolectric cannot run.
        Parse.eventuallyQueue = null;
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
    }
}

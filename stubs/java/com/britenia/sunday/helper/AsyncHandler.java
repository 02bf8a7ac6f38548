// Stand-in for the host app's AsyncHandler (not served by any registry): the handler of the host's own checks.
package com.britenia.sunday.helper;

import com.britenia.sunday.host.HostEnv;

/** The stand-in host runs no checks of its own; cancelling them is recorded with the host calls. */
public class AsyncHandler {
    public static void removeCallbacksAndMessages(Object token) {
        HostEnv.record("AsyncHandler", "removeCallbacksAndMessages " + token);
    }
}

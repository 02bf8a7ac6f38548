// Stand-in for the host app's ViewPortFactory (not served by any registry): Huidu view ports, none by default.
package com.britenia.sunday.port;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/** View ports of the device; a test adds a {@link HuiduViewPort} to act as a Huidu screen. */
public class ViewPortFactory {
    public static List<HuiduViewPort> ports = new ArrayList<>();

    public static Rect findMatchViewPort() {
        return ports.isEmpty() ? null : ports.get(0).getRect();
    }
}

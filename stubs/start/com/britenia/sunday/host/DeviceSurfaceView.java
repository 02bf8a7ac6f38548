// Stand-in for the device's display surfaces (Robolectric's SurfaceView gets none): the display makes one while the view shows.
package com.britenia.sunday.host;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

/**
 * Robolectric's SurfaceView shadow, plus the surface: created (surfaceCreated to the holder's callbacks) once the view
 * shows in an attached window, destroyed when it no longer shows; checked on attach and before each draw, as a device does.
 */
@Implements(SurfaceView.class)
public class DeviceSurfaceView extends ShadowSurfaceView {
    @RealObject
    private SurfaceView view;
    private final DisplayHolder holder = new DisplayHolder();

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    @Implementation
    protected void onAttachedToWindow() {
        view.getViewTreeObserver().addOnPreDrawListener(() -> {
            updateSurface();
            return true;
        });
        updateSurface();
    }

    @Implementation
    protected void updateSurface() {
        boolean shows = view.isShown();
        if (shows == (holder.surface != null)) {
            return;
        }
        if (shows) {
            holder.surface = new DisplaySurface();
        }
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            if (shows) {
                callback.surfaceCreated(holder);
            } else {
                callback.surfaceDestroyed(holder);
            }
        }
        if (!shows) {
            holder.surface.release();
            holder.surface = null;
        }
    }

    /** The display's surface, valid until released (Robolectric's Surface is invalid in native graphics mode). */
    static class DisplaySurface extends Surface {
        private boolean valid = true;

        @Override
        public boolean isValid() {
            return valid;
        }

        @Override
        public void release() {
            valid = false;
        }
    }

    /** The holder with the display's surface, null while there is none. */
    static class DisplayHolder extends FakeSurfaceHolder {
        Surface surface;

        @Override
        public Surface getSurface() {
            return surface;
        }
    }
}

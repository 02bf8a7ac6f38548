package com.britenia.sunday.device.utilities;

import android.graphics.Rect;

import com.britenia.sunday.device.DevicePlugin;
import com.britenia.sunday.device.Utils;
import com.britenia.sunday.plugin.base.Log;
import com.britenia.sunday.plugin.base.Toast;
import com.britenia.sunday.plugin.base.Worker;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public enum HuiduViewPortObserver {
    I;
    private AtomicBoolean inited = new AtomicBoolean(false);
    private Rect viewPort = null;
    /**
     * Rect.equals compares all four edges, and the rebuilt Rect always starts at 0,0. So a match
     * needs the initial viewport at the origin with exactly the service's width and height.
     */
    private Runnable checkScreenSize = () -> {
        if (viewPort == null) {
            return;
        }
        Rect newRect = getRectFromHwService();
        // Returns without rescheduling, so a single failed lookup ends monitoring for the rest of
        // the process.
        if (newRect == null) {
            Log.w("HuiduViewPortObserver", "viewport object not found.");
            return;
        }
        if (viewPort.equals(newRect)) {
            checkScreenSizeChanged();
        } else {
            Log.w("HuiduViewPortObserver", "viewport has changed: %s, app will restart now.", newRect);
            // The toast tells the user that a window property change was detected and the app will
            // restart; a duration of 1 means the long display time.
            Toast.makeText(DevicePlugin.i().getContext(), "检测到系统窗口属性变更,应用即将重新启动", 1).show();
            Utils.killAndRestart();
        }
    };

    public void start() {
        // inited is set before the viewport lookup, so if that lookup returns null, later calls to
        // start cannot retry.
        if (inited.getAndSet(true)) {
            return;
        }
        viewPort = getViewPort();
        if (viewPort == null) {
            Log.w("HuiduViewPortObserver", "viewport object not found.");
            return;
        }
        checkScreenSizeChanged();
    }

    private void checkScreenSizeChanged() {
        // Removing before posting keeps at most one check pending, even if this is called
        // repeatedly.
        Worker.M.removeCallbacks(checkScreenSize);
        Worker.M.postDelayed(checkScreenSize, 30000);
    }

    private Rect getViewPort() {
        try {
            Class<?> aClass = Class.forName("com.britenia.sunday.port.ViewPortFactory");
            Method classMethod = aClass.getMethod("findMatchViewPort");
            // findMatchViewPort is invoked as a static method. A non-Rect result, or any Throwable
            // from the reflection, gives null.
            Object rect = classMethod.invoke(null);
            if (rect != null) {
                if (rect instanceof Rect) {
                    return (Rect) rect;
                }
            }
        } catch (Throwable err) {
        }
        return null;
    }

    private Rect getRectFromHwService() {
        try {
            Class<?> aClass = Class.forName("com.britenia.sunday.port.ViewPortFactory");
            Field portsField = aClass.getDeclaredField("ports");
            // setAccessible is needed because ports is read as a declared field, not through a
            // public accessor.
            portsField.setAccessible(true);
            List<Object> ports = (List<Object>) portsField.get(null);
            // Only the first registered port is checked; with an empty list the method returns
            // null.
            if (ports.size() > 0) {
                Object huiduViewPort = ports.get(0);
                aClass = Class.forName("com.britenia.sunday.port.HuiduViewPort");
                Field mHwServiceField  = aClass.getDeclaredField("mHwService");
                mHwServiceField.setAccessible(true);
                Object mHwService = mHwServiceField.get(huiduViewPort);

                aClass = Class.forName("cn.huidu.hwbridge.IHwService");
                Method getScreenWidth = aClass.getMethod("getScreenWidth");
                Method getScreenHeight = aClass.getMethod("getScreenHeight");
                // The results are unboxed from the reflective calls. A missing service or a wrong
                // return type throws, which is logged, and null is returned.
                int screenWidth = (int) getScreenWidth.invoke(mHwService);
                int screenHeight = (int) getScreenHeight.invoke(mHwService);

                return new Rect(0, 0, screenWidth, screenHeight);
            }
        } catch (Throwable e) {
            Log.i("HuiduViewPortObserver", "getRectFromHwService error", e);
        }
        return null;
    }
}

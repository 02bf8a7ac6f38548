// Stand-in host harness (not served by any registry): loads DevicePlugin into the stand-in host under Robolectric.
package com.britenia.sunday.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;

import com.britenia.sunday.BuildConfig;
import com.britenia.sunday.device.DevicePlugin;
import com.britenia.sunday.helper.IndexUrlHelper;
import com.britenia.sunday.version.AppVersion;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Acts as the host inside a Robolectric test: set(...) before load(), then invoke, open, idle, destroy. */
public class HostHarness {
    public final Application app = RuntimeEnvironment.getApplication();
    public HostEnv env;
    public DevicePlugin plugin;
    private final List<ActivityController<ProxyActivity>> screens = new ArrayList<>();

    /**
     * Sets a host setting before load: a public static field of BuildConfig, AppVersion, IndexUrlHelper or
     * DeviceGLSurfaceView.
     */
    public HostHarness set(String name, String value) throws IllegalAccessException {
        for (Class<?> holder : new Class<?>[] {BuildConfig.class, AppVersion.class, IndexUrlHelper.class, DeviceGLSurfaceView.class}) {
            try {
                Field field = holder.getField(name);
                Class<?> type = field.getType();
                field.set(null, type == String.class ? value : type == int.class ? Integer.valueOf(value) : Boolean.valueOf(value));
                return this;
            } catch (NoSuchFieldException e) {
                // next holder
            }
        }
        throw new IllegalArgumentException("no host setting " + name);
    }

    /**
     * Registers the keystore stand-in, gives the device an H.264 decoder (named through {@link DeviceMediaCodec}),
     * installs the host package, creates the host and loads the plug-in.
     */
    public DevicePlugin load() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
        MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.android.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                .build());
        PackageInfo info = new PackageInfo();
        info.packageName = HostEnv.PACKAGE;
        info.versionName = BuildConfig.VERSION_NAME;
        info.setLongVersionCode(BuildConfig.VERSION_CODE);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = HostEnv.PACKAGE;
        // the host app holds the permissions its plug-ins check on its package
        info.requestedPermissions = new String[] {Manifest.permission.REQUEST_DELETE_PACKAGES, Manifest.permission.GET_PACKAGE_SIZE};
        info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED, PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(app.getPackageManager()).installPackage(info);
        HostEnv.CALLS.clear();
        env = new HostEnv(app);
        plugin = new DevicePlugin();
        env.load(plugin);
        idle();
        return plugin;
    }

    /** Installs a launchable app on the device: its Activity {@code <package>.MainActivity} answers MAIN/LAUNCHER. */
    public ComponentName installApp(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".MainActivity");
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
        return main;
    }

    /** The host's process leaves the front, as when another app is in front: running processes report it cached. */
    public void background() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getApplicationInfo().processName, 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    /** Invokes a func of the plug-in as the host does; jsonArgs may be null. */
    public String invoke(String func, String jsonArgs) throws JSONException {
        JSONObject argv = new JSONObject().put("func", func);
        if (jsonArgs != null && !jsonArgs.trim().isEmpty()) {
            argv.put("args", new JSONObject(jsonArgs));
        }
        String answer = plugin.invoke(null, null, argv.toString());
        idle();
        return answer;
    }

    /** Has the plug-in open a screen by class name and returns the running proxy Activity. */
    public ProxyActivity open(String activityClassName) throws ClassNotFoundException {
        plugin.startActivity(Class.forName(activityClassName));
        return openStarted();
    }

    /** Runs the next proxy Activity the plug-in started (e.g. from a click); other started Activities are recorded. */
    public ProxyActivity openStarted() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            HostEnv.record("hostContext", "startActivity " + intent);
            if (intent.getComponent() != null && ProxyActivity.class.getName().equals(intent.getComponent().getClassName())) {
                ActivityController<ProxyActivity> screen = Robolectric.buildActivity(ProxyActivity.class, intent).setup();
                screens.add(screen);
                idle();
                return screen.get();
            }
        }
        throw new IllegalStateException("no screen started");
    }

    /** Runs what is due on the main looper and the background loopers, and waits for the device's GL threads. */
    public void idle() {
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            for (Thread thread : new ArrayList<>(DeviceGLSurfaceView.GL_THREADS)) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** Advances the clock, running the timers due meanwhile. */
    public void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        idle();
    }

    /** Closes the open screens and unloads the plug-in. */
    public void destroy() {
        for (ActivityController<ProxyActivity> screen : screens) {
            screen.pause().stop().destroy();
        }
        screens.clear();
        plugin.onPluginDestroy();
        idle();
    }

    /** The calls the stand-in host got, including Activities started on it. */
    public List<String> calls() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            HostEnv.record("hostContext", "startActivity " + intent);
        }
        synchronized (HostEnv.CALLS) {
            return new ArrayList<>(HostEnv.CALLS);
        }
    }
}

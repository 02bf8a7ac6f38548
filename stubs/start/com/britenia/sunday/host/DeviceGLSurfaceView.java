// Stand-in for the device's GL driver (no GL under Robolectric): a renderer's onSurfaceCreated, with GL strings from settings.
package com.britenia.sunday.host;

import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * When the display creates the view's surface ({@link DeviceSurfaceView}), the renderer's onSurfaceCreated runs on a GL
 * thread of its own, with a GL10 whose glGetString answers the host settings glVendor, glRenderer and glVersion.
 */
@Implements(GLSurfaceView.class)
public class DeviceGLSurfaceView extends DeviceSurfaceView {
    public static String glVendor = "Stand-in GPU Vendor";
    public static String glRenderer = "Stand-in GPU";
    public static String glVersion = "OpenGL ES 3.2";
    /** The GL threads started; {@link HostHarness#idle()} waits for them. */
    static final List<Thread> GL_THREADS = Collections.synchronizedList(new ArrayList<>());

    private GLSurfaceView.Renderer renderer;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
    }

    @Implementation
    protected void surfaceCreated(SurfaceHolder holder) {
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (proxy, method, args) -> {
            if (!method.getName().equals("glGetString")) {
                throw new UnsupportedOperationException(method.getName());
            }
            int name = (Integer) args[0];
            return name == GL10.GL_VENDOR ? glVendor : name == GL10.GL_RENDERER ? glRenderer : name == GL10.GL_VERSION ? glVersion : null;
        });
        Thread thread = new Thread(() -> renderer.onSurfaceCreated(gl, null), "GLThread");
        GL_THREADS.add(thread);
        thread.start();
    }

    @Implementation
    protected void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Implementation
    protected void surfaceDestroyed(SurfaceHolder holder) {
    }
}

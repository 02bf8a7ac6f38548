// Stand-in for the host app as a plug-in (not served by any registry): its funcs, its root view and its screenshot.
package com.britenia.sunday.host;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.britenia.plugin.core.IScreenCapture;
import com.britenia.plugin.core.IViewContainer;

import org.json.JSONObject;

import java.io.File;

/** The host app: records its funcs, keeps the debug float state, holds plug-in views in its root layout, shown in a window. */
public class HostApp extends StandInPlugin implements IViewContainer, IScreenCapture {
    /** The host's root: the platform tip LinearLayout[RelativeLayout, ImageView] and the plug-in view container. */
    public final FrameLayout root;
    public final LinearLayout platformTip;
    private final FrameLayout container;
    public boolean debugFloat;

    public HostApp(Context hostContext) {
        super("hostApp", "restartApp", "exitApp", "settings", "dumpInfo", "showChangeIndexUrlPage");
        root = new FrameLayout(hostContext);
        platformTip = new LinearLayout(hostContext);
        platformTip.addView(new RelativeLayout(hostContext));
        platformTip.addView(new ImageView(hostContext));
        container = new FrameLayout(hostContext);
        root.addView(platformTip);
        root.addView(container);
        // the host shows its root in a window
        hostContext.getSystemService(WindowManager.class).addView(root, new WindowManager.LayoutParams());
    }

    @Override
    protected String answer(String func, JSONObject args) {
        if ("installApp".equals(func) && args != null) {
            File apk = new File(args.optString("apkFile"));
            return apk.isFile() && apk.getName().endsWith(".apk") ? "SUCCESS" : "FAILED";
        }
        if ("debugFloatSwitch".equals(func) && args != null) {
            debugFloat = args.optBoolean("enable");
            return "SUCCESS";
        }
        return super.answer(func, args);
    }

    @Override
    public void addView(View view, Rect bounds, int visibility) {
        HostEnv.record("hostApp", "addView " + view.getClass().getSimpleName() + " " + bounds.toShortString());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(bounds.width(), bounds.height());
        params.leftMargin = bounds.left;
        params.topMargin = bounds.top;
        view.setVisibility(visibility);
        container.addView(view, params);
    }

    @Override
    public void removeView(View view) {
        HostEnv.record("hostApp", "removeView " + view.getClass().getSimpleName());
        container.removeView(view);
    }

    /** Draws the root at the display size. */
    @Override
    public void taskScreenShot(OnImageReadyCallback callback) {
        HostEnv.record("hostApp", "taskScreenShot");
        DisplayMetrics metrics = root.getResources().getDisplayMetrics();
        root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        callback.onImage(0, bitmap);
    }
}

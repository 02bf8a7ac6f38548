// The start: a stand-in host (not served by any registry) that loads DevicePlugin under Robolectric and acts on it.
package com.britenia.sunday.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs host actions, given as arguments or one per line in a script file: {@code set <setting> <value>} (before the
 * load, which happens at the first other action), {@code invoke <func> [json args]}, {@code open <activity class>},
 * {@code click <text, tag or id>} (on the dialog or screen shown last), {@code idle [millis]} (the device's clock),
 * {@code wait <millis>} (real time, the loopers running), {@code background} (the host's process leaves the front),
 * {@code app <package> <label>} (installs a launchable app), {@code instance} (runInstance, with a callback that prints
 * each call), {@code drop} (destroyInstance of the last instance), {@code destroy}. Prints the answers, the screens and
 * dialogs that show up, and the host's recorded calls.
 */
public class HostStart {
    private static final List<String> ACTIONS = Arrays.asList("set", "invoke", "open", "click", "idle", "wait", "background", "app",
            "instance", "drop", "destroy");

    public static void main(String[] args) throws Exception {
        List<String> lines = new ArrayList<>();
        if (args.length == 1 && new File(args[0]).isFile()) {
            lines.addAll(Files.readAllLines(new File(args[0]).toPath()));
        } else {
            for (String arg : args) {
                if (ACTIONS.contains(arg) || lines.isEmpty()) {
                    lines.add(arg);
                } else {
                    lines.set(lines.size() - 1, lines.get(lines.size() - 1) + " " + arg);
                }
            }
        }
        lines.removeIf(line -> line.trim().isEmpty() || line.trim().startsWith("#"));
        if (lines.isEmpty() || !ACTIONS.contains(lines.get(0).trim().split("\\s+")[0])) {
            System.out.println("usage: mvn -q test-compile exec:exec -Dstart.args=\"<actions> | <script file>\"\n"
                    + "actions: set <setting> <value> | invoke <func> [json args] | open <activity class> | click <text> | idle [millis]"
                    + " | wait <millis> | background | app <package> <label> | instance | drop | destroy\n"
                    + "settings: public static fields of BuildConfig, AppVersion, IndexUrlHelper (stubs/java) and DeviceGLSurfaceView"
                    + " (stubs/start)");
            return;
        }
        System.setProperty("host.start.actions", String.join("\n", lines));
        Result result = JUnitCore.runClasses(NativeGraphics.class);
        if (!result.wasSuccessful() && System.getProperty("host.start.began") == null) {
            System.out.println("native graphics do not load here, so no PNG: " + result.getFailures().get(0).getMessage());
            result = JUnitCore.runClasses(Run.class);
        }
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35, qualifiers = "zh-rCN-w960dp-h540dp-land-xhdpi")
    public static class Run {
        @Test
        public void run() throws Exception {
            System.setProperty("host.start.began", "true");
            HostHarness host = new HostHarness();
            ProxyActivity screen = null;
            Dialog dialog = null;
            boolean dialogOnTop = false;
            List<String> instances = new ArrayList<>();
            for (String line : System.getProperty("host.start.actions").split("\n")) {
                String[] words = line.trim().split("\\s+", 3);
                String rest = words.length > 2 ? words[2] : null;
                System.out.println("> " + line.trim());
                int shows = ShadowDialog.getShownDialogs().size();
                if (!words[0].equals("set") && host.plugin == null) {
                    host.load();
                    dialog = shownDialog(shows);
                    dialogOnTop = dialog != null;
                    shows = ShadowDialog.getShownDialogs().size();
                }
                switch (words[0]) {
                    case "set":
                        host.set(words[1], rest == null ? "" : rest);
                        break;
                    case "invoke":
                        System.out.println("< " + host.invoke(words[1], rest));
                        break;
                    case "open":
                        print(screen = host.open(words[1]));
                        dialogOnTop = false;
                        break;
                    case "click":
                        boolean onDialog = dialogOnTop && dialog.isShowing();
                        String text = line.trim().substring("click".length()).trim();
                        View target = find((onDialog ? dialog.getWindow() : screen.getWindow()).getDecorView(), text);
                        if (target == null) {
                            throw new IllegalArgumentException("nothing shows " + text);
                        }
                        while (!target.isClickable() && !(target.getParent() instanceof AdapterView)) {
                            target = (View) target.getParent();
                        }
                        if (target.getParent() instanceof AdapterView) {
                            AdapterView<?> list = (AdapterView<?>) target.getParent();
                            int position = list.getPositionForView(target);
                            list.performItemClick(target, position, list.getItemIdAtPosition(position));
                        } else {
                            target.performClick();
                        }
                        host.idle();
                        break;
                    case "idle":
                        host.idleFor(words.length > 1 ? Long.parseLong(words[1]) : 0);
                        break;
                    case "wait":
                        for (long end = System.currentTimeMillis() + Long.parseLong(words[1]); System.currentTimeMillis() < end; ) {
                            Thread.sleep(100);
                            host.idle();
                        }
                        break;
                    case "background":
                        host.background();
                        break;
                    case "app":
                        host.installApp(words[1], rest);
                        break;
                    case "instance":
                        instances.add(host.plugin.runInstance("{}", "{}",
                                (id, json) -> System.out.println("  callback " + id + " " + json), null));
                        System.out.println("< " + instances.get(instances.size() - 1));
                        break;
                    case "drop":
                        host.plugin.destroyInstance(instances.remove(instances.size() - 1));
                        break;
                    case "destroy":
                        host.destroy();
                        break;
                    default:
                        throw new IllegalArgumentException("unknown action: " + line);
                }
                Dialog shown = shownDialog(shows);
                if (shown != null) {
                    dialog = shown;
                    dialogOnTop = true;
                }
                Intent next = host.plugin == null ? null : shadowOf(host.app).peekNextStartedActivity();
                if (next != null && next.getComponent() != null
                        && ProxyActivity.class.getName().equals(next.getComponent().getClassName())) {
                    print(screen = host.openStarted());
                    dialogOnTop = false;
                }
            }
            System.out.println("host calls:");
            for (String call : host.calls()) {
                System.out.println("  " + call);
            }
        }
    }

    /** Prints and returns the latest dialog if a dialog was shown since {@code shows} dialog shows and it still shows. */
    private static Dialog shownDialog(int shows) {
        Dialog latest = ShadowDialog.getLatestDialog();
        if (ShadowDialog.getShownDialogs().size() == shows || !latest.isShowing()) {
            return null;
        }
        System.out.println("  dialog " + latest.getClass().getName());
        printViews(latest.getWindow().getDecorView(), "    ");
        return latest;
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class NativeGraphics extends Run {
    }

    private static void print(ProxyActivity activity) {
        printViews(activity.findViewById(android.R.id.content), "  ");
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) {
            return;
        }
        try {
            View decor = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File(System.getProperty("java.io.tmpdir"), "host-start/"
                    + activity.getIntent().getStringExtra("activityClass") + ".png");
            png.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  PNG " + png);
        } catch (Throwable t) {
            System.out.println("  no PNG: " + t);
        }
    }

    private static String idName(View view) {
        try {
            return view.getId() == View.NO_ID ? null : view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return "#" + Integer.toHexString(view.getId());
        }
    }

    /** The visible view showing exactly this text, or with this tag or id name. */
    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (text.equals(view.getTag()) || text.equals(idName(view))
                || view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void printViews(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent);
        if (view.getId() != View.NO_ID) {
            line.append(idName(view)).append(' ');
        }
        line.append(view.getClass().getSimpleName());
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText().toString().replace("\n", "\\n")).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printViews(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}

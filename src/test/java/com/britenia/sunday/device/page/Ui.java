package com.britenia.sunday.device.page;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** What a user sees and clicks on a screen or dialog, found by its text. */
public final class Ui {
    private Ui() {
    }

    public static View root(Activity screen) {
        return screen.getWindow().getDecorView();
    }

    /** The window of the dialog shown last, or null when none is showing. */
    public static View dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
    }

    /** Texts of the visible TextViews under root, in tree order. */
    public static List<String> texts(View root) {
        List<TextView> views = new ArrayList<>();
        collect(root, views);
        List<String> texts = new ArrayList<>();
        for (TextView view : views) {
            texts.add(String.valueOf(view.getText()));
        }
        return texts;
    }

    /** The visible TextView showing {@code text}, or null. */
    public static TextView find(View root, String text) {
        List<TextView> views = new ArrayList<>();
        collect(root, views);
        for (TextView view : views) {
            if (text.contentEquals(view.getText())) {
                return view;
            }
        }
        return null;
    }

    /** The list row (or else the clickable view) showing {@code text}. */
    public static View row(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" in " + texts(root));
        }
        while (!view.hasOnClickListeners() && view.getParent() instanceof ViewGroup && !isList(view.getParent())) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Clicks the row or button showing {@code text} as a user does. */
    public static void click(View root, String text) {
        View row = row(root, text);
        if (row.getParent() instanceof AdapterView && !row.hasOnClickListeners()) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else {
            row.performClick();
        }
    }

    /** Whether the host or a stand-in plug-in got func {@code func} from {@code who}'s calls. */
    public static boolean called(List<String> calls, String who, String func) {
        for (String call : calls) {
            if (call.startsWith(who + ": ") && call.replace(" ", "").contains("\"func\":\"" + func + "\"")) {
                return true;
            }
        }
        return false;
    }

    /** The next Activity started on the device with {@code action}, skipping others; null when none. */
    public static Intent started(Context context, String action) {
        ShadowApplication device = shadowOf((Application) context.getApplicationContext());
        Intent intent = device.getNextStartedActivity();
        while (intent != null && !action.equals(intent.getAction())) {
            intent = device.getNextStartedActivity();
        }
        return intent;
    }

    private static boolean isList(Object parent) {
        return parent instanceof AdapterView || parent instanceof RecyclerView;
    }

    private static void collect(View view, List<TextView> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}

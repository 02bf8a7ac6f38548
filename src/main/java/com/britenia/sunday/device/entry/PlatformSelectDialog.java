/*
 * Full-screen dialog that lists named platforms, each mapped to three URLs: entrance, message and
 * preload. The list is built once per process in the static block. Entries come from a helper
 * class reached by reflection, or three built-in entries when none are found, plus one more entry.
 * Picking an entry stores its URLs through Utils.setCache and calls Utils.killAndRestart. Entries
 * listed in PWD_MAP first require confirmation in an ExitConfirmDialog.
 */
package com.britenia.sunday.device.entry;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.britenia.sunday.device.DevicePlugin;
import com.britenia.sunday.device.R;
import com.britenia.sunday.device.Utils;
import com.britenia.sunday.device.exit.ExitConfirmDialog;
import com.britenia.sunday.plugin.base.BaseDialog;
import com.britenia.sunday.plugin.base.DesignResource;
import com.britenia.sunday.plugin.base.Toast;
import com.britenia.sunday.plugin.base.ui.LanguageHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 平台选择的 dialog。
 */
public class PlatformSelectDialog extends BaseDialog {
    /**
     * Insertion order is kept, and it is the order shown in the list; keys are the display names.
     */
    private static final Map<String, Triple<String, String, String>> ALL_PLATFORMS = new LinkedHashMap<>();
    /**
     * Platforms that need confirmation first; the value is handed to
     * ExitConfirmDialog.setConfirmedListener.
     */
    private static final Map<String, String> PWD_MAP = new HashMap<>();

    static {
        // Helper platforms are added before the extra entry, so a helper entry with the same name
        // would be replaced by it.
        Map<String, Triple<String, String, String>> platforms = getPlatformFromHost();
        // 添加其他的平台
        ALL_PLATFORMS.putAll(platforms);
        ALL_PLATFORMS.put("示例客户平台", new Triple<>("https://platform.customer.example/ott/main", "",
                "https://platform.customer.example/terminal/miniapp/v2/preload/configs/terminal"));

        PWD_MAP.put("示例客户平台", "PASSWORD_PLACEHOLDER");
    }

    public PlatformSelectDialog(Context context) {
        this(context, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
    }

    /**
     * The dialog context is wrapped so getResources returns a lazily built DesignResource over the
     * host context and the plugin's resources. Layouts and strings looked up through the dialog
     * then resolve against it.
     */
    public PlatformSelectDialog(Context context, int themeResId) {
        super(new ContextWrapper(context) {
            private DesignResource mResources;

            @Override
            public Resources getResources() {
                if (mResources == null) {
                    mResources = new DesignResource(context, DevicePlugin.i().getResources());
                }
                return mResources == null ? DevicePlugin.i().getResources() : mResources;
            }
        }, themeResId);
        // Builds the list once here; onCreate builds it again when the dialog is first shown.
        initDialog();
    }

    @Override
    protected void onStart() {
        super.onStart();

        Window window = getWindow();
        // Half-transparent black backdrop behind the full-screen content.
        ColorDrawable drawable = new ColorDrawable(Color.parseColor("#80000000"));
        window.setBackgroundDrawable(drawable);

        WindowManager.LayoutParams lp = window.getAttributes();
        //自定义宽高
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;

        lp.horizontalMargin = 0;
        lp.verticalMargin = 0;
        lp.gravity = Gravity.CENTER;

        window.setAttributes(lp);
    }

    private void initDialog() {
        setContentView(R.layout.layout_platform_options);
        ListView lv = findViewById(R.id.lv_items);
        // Snapshot of the names; list positions index into this list in the adapter and in the
        // click handler.
        List<String> allPlatforms = new ArrayList<>(ALL_PLATFORMS.keySet());
        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return allPlatforms.size();
            }

            @Override
            public Object getItem(int position) {
                return allPlatforms.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewGroup root = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.layout_platform_item, null);
                TextView idTv = root.findViewById(R.id.id_tv);
                Object item = getItem(position);
                idTv.setText(String.valueOf(item));
                return root;
            }
        };
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(((parent, view, position, id) -> {
            // The dialog closes before the selection is acted on, including the case where a
            // confirmation dialog follows.
            cancel();
            // 点击之后更新配置。
            String platform = allPlatforms.get(position);
            Triple<String, String, String> urls = ALL_PLATFORMS.get(platform);
            // A name without a URL entry shows the system error toast and changes nothing.
            if (urls == null) {
                Toast.makeText(getContext(),
                        LanguageHelper.getString(getContext(), R.string.device_settings_system_error),
                        Toast.LENGTH_SHORT
                ).show();
                return;
            }
            // For gated platforms, updateConfig runs only from the confirmation callback.
            if (PWD_MAP.containsKey(platform)) {
                ExitConfirmDialog confirmDialog = new ExitConfirmDialog(getContext());
                confirmDialog.setConfirmedListener(PWD_MAP.get(platform), () -> updateConfig(urls));
                confirmDialog.show();
            } else {
                updateConfig(urls);
            }
        }));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Second build replaces the content view and adapter set in the constructor.
        initDialog();
    }


    /**
     * Stores the three URLs under fixed cache keys, e.g. the built-in entries store "" as
     * message_url. It then shows the entrance URL and restarts. Any exception shows the system
     * error toast instead.
     */
    private void updateConfig(Triple<String, String, String> urls) {
        try {
            Utils.setCache("entrance_url", urls.first);
            Utils.setCache("message_url", urls.second);
            Utils.setCache("preload_url", urls.third);
            Toast.makeText(getContext(),
                    LanguageHelper.getString(getContext(), R.string.device_settings_indexurl) + urls.first,
                    Toast.LENGTH_SHORT
            ).show();
            Utils.killAndRestart();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(),
                    LanguageHelper.getString(getContext(), R.string.device_settings_system_error),
                    Toast.LENGTH_SHORT
            ).show();
        }
    }

    /**
     * 从 host 中获取平台。
     * 测试平台、预发布平台
     *
     * @return
     */
    private static Map<String, Triple<String, String, String>> getPlatformFromHost() {
        // Keeps the helper's order for display.
        Map<String, Triple<String, String, String>> pairMap = new LinkedHashMap<>();
        List<String> platforms = null;
        Method getUrlsByKeyMethod = null;
        try {
            // Any failure here, such as the class being absent, leaves platforms null. A non-null
            // list therefore means both methods were found.
            Class<?> cls = Class.forName("com.britenia.sunday.helper.PlatformHelper");
            Method getAllPlatformMethod = cls.getDeclaredMethod("getAllPlatform");
            getUrlsByKeyMethod = cls.getDeclaredMethod("getUrlsByKey", String.class);
            // noinspection unchecked
            platforms = (List<String>) getAllPlatformMethod.invoke(null);
        } catch (Exception ignored) {
        }
        if (platforms == null) {
            platforms = new ArrayList<>();
        }
        // Stops at the first null result or exception; entries collected before that are kept.
        for (String it : platforms) {
            try {
                Object pair = getUrlsByKeyMethod.invoke(null, it);
                if (pair == null) {
                    break;
                }
                // The returned object must have fields named first, second and third holding
                // strings; otherwise the loop stops here.
                Field firstField = pair.getClass().getDeclaredField("first");
                Field secondField = pair.getClass().getDeclaredField("second");
                Field thirdField = pair.getClass().getDeclaredField("third");
                String first = (String) firstField.get(pair);
                String second = (String) secondField.get(pair);
                String third = (String) thirdField.get(pair);
                Triple<String, String, String> triple = new Triple<>(first, second, third);
                pairMap.put(it, triple);
            } catch (Exception ignored) {
                break;
            }
        }
        // With nothing collected from the helper, three built-in platforms are used.
        if (pairMap.isEmpty()) {
            // 兜底
            pairMap.put("测试平台", new Triple<>("https://beta.vendor.example/ott/main", "", "https://beta.vendor.example/terminal/miniapp/v2/preload/configs/terminal"));
            pairMap.put("预发布平台", new Triple<>("https://pre.vendor.example/ott/main", "", "https://pre.vendor.example/terminal/miniapp/v2/preload/configs/terminal"));
            pairMap.put("正式平台", new Triple<>("https://app.vendor.example/ott/main", "", "https://app.vendor.example/terminal/miniapp/v2/preload/configs/terminal"));
        }

        return pairMap;
    }

    /**
     * Immutable holder; in this dialog first is the entrance URL, second the message URL and third
     * the preload URL.
     */
    public static class Triple<A, B, C> {
        public final A first;
        public final B second;
        public final C third;

        public Triple(A first, B second, C third) {
            this.first = first;
            this.second = second;
            this.third = third;
        }
    }
}

package com.britenia.sunday.device;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static final int text_color_v2 = 0x7f010000;
    }


    public static final class drawable {
        private drawable() {
        }

        public static final int device_exit_confirm_bkg = 0x7f020000;
        public static final int device_exit_spliter_shape = 0x7f020001;
        public static final int device_round_btn_selector = 0x7f020002;
        public static final int grid_item_selector = 0x7f020003;
        public static final int item_selector = 0x7f020004;
        public static final int switch_thumb = 0x7f020005;
        public static final int switch_track = 0x7f020006;
    }

    public static final class id {
        private id() {
        }

        public static final int page_title_softsetting = 0x7f030000;
        public static final int root = 0x7f030001;
        public static final int rv_about = 0x7f030002;
        public static final int rv_settings_grid = 0x7f030003;
        public static final int switch_item = 0x7f030004;
        public static final int tv_key = 0x7f030005;
        public static final int tv_sub_title = 0x7f030006;
        public static final int tv_text = 0x7f030007;
        public static final int tv_title = 0x7f030008;
        public static final int tv_value = 0x7f030009;

    }

    public static final class layout {
        private layout() {
        }

        public static final int about_item = 0x7f040000;
        public static final int activity_about = 0x7f040001;
        public static final int activity_setting_v2 = 0x7f040002;
        public static final int device_exit_confirm = 0x7f040003;
        public static final int device_fs_exit = 0x7f040004;
        public static final int device_fs_exit_vertical = 0x7f040005;
        public static final int list_item = 0x7f040006;
        public static final int setting_item_v2 = 0x7f040007;
    }
}

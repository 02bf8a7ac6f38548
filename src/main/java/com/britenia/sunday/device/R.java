package com.britenia.sunday.device;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int black = 0x7f010000;
        public static final int colorBtnBorder = 0x7f010001;
        public static final int colorBtnDefault = 0x7f010002;
        public static final int colorPrimary = 0x7f010003;
        public static final int colorPrimaryDark = 0x7f010004;
        public static final int colorTextDefault = 0x7f010005;
        public static final int colorTextFocused = 0x7f010006;
        public static final int colorTextGreen = 0x7f010007;
        public static final int colorTextRed = 0x7f010008;
        public static final int colorTransparent = 0x7f010009;
        public static final int gray = 0x7f01000a;
        public static final int tv_selector = 0x7f01000b;
        public static final int white = 0x7f01000c;

        private color() {
        }
    }

    public static final class drawable {
        public static final int app_background = 0x7f020000;
        public static final int bg_dark_circle_corner = 0x7f020001;
        public static final int bg_qrcode = 0x7f020002;
        public static final int bg_user_protocal_dialog = 0x7f020003;
        public static final int bg_white_circle_corner = 0x7f020004;
        public static final int cxyp_bg_qrcode = 0x7f020005;
        public static final int cxyp_icon_qrcode = 0x7f020006;
        public static final int device_exit_confirm_bkg = 0x7f020007;
        public static final int device_exit_spliter_shape = 0x7f020008;
        public static final int device_round_btn_selector = 0x7f020009;
        public static final int et_selector = 0x7f02000a;
        public static final int exit_round_btn_selector = 0x7f02000b;
        public static final int grid_item_selector = 0x7f02000c;
        public static final int icon_about_us = 0x7f02000d;
        public static final int icon_app_manager = 0x7f02000e;
        public static final int icon_clear_cache = 0x7f02000f;
        public static final int icon_debug = 0x7f020010;
        public static final int icon_device_info = 0x7f020011;
        public static final int icon_home = 0x7f020012;
        public static final int icon_list = 0x7f020013;
        public static final int icon_log = 0x7f020014;
        public static final int icon_logout = 0x7f020015;
        public static final int icon_net_test = 0x7f020016;
        public static final int icon_platform = 0x7f020017;
        public static final int icon_player_detect = 0x7f020018;
        public static final int icon_qrcode = 0x7f020019;
        public static final int icon_rotate_screen = 0x7f02001a;
        public static final int icon_safe = 0x7f02001b;
        public static final int icon_setting = 0x7f02001c;
        public static final int icon_upgrade = 0x7f02001d;
        public static final int item_bkg_selector = 0x7f02001e;
        public static final int listitem_round_selector = 0x7f02001f;
        public static final int pswl_bg_qrcode = 0x7f020020;
        public static final int pswl_qrcode = 0x7f020021;
        public static final int switch_thumb = 0x7f020022;
        public static final int switch_track = 0x7f020023;

        private drawable() {
        }
    }

    public static final class id {
        public static final int apk_item_image = 0x7f030000;
        public static final int apk_item_name = 0x7f030001;
        public static final int apk_item_size = 0x7f030002;
        public static final int btn_agreement_protocal = 0x7f030003;
        public static final int btn_back = 0x7f030004;
        public static final int btn_change_port = 0x7f030005;
        public static final int btn_clearAll = 0x7f030006;
        public static final int btn_dialog_negative = 0x7f030007;
        public static final int btn_dialog_positive = 0x7f030008;
        public static final int btn_host_save = 0x7f030009;
        public static final int btn_page_back = 0x7f03000a;
        public static final int btn_privacy_protocal = 0x7f03000b;
        public static final int btn_protocal = 0x7f03000c;
        public static final int btn_return = 0x7f03000d;
        public static final int btn_server_save = 0x7f03000e;
        public static final int btn_state_switch = 0x7f03000f;
        public static final int device_btn_cancel = 0x7f030010;
        public static final int device_btn_certain = 0x7f030011;
        public static final int device_qrcode = 0x7f030012;
        public static final int device_slogan = 0x7f030013;
        public static final int et_host_port = 0x7f030014;
        public static final int et_server_ip = 0x7f030015;
        public static final int et_server_port = 0x7f030016;
        public static final int fl_dialog_content = 0x7f030017;
        public static final int id_tv = 0x7f030018;
        public static final int iv_icon = 0x7f030019;
        public static final int ll_content = 0x7f03001a;
        public static final int lv_items = 0x7f03001b;
        public static final int page_title_softsetting = 0x7f03001c;
        public static final int protocal_detail = 0x7f03001d;
        public static final int protocal_title = 0x7f03001e;
        public static final int rl_deviceinfo = 0x7f03001f;
        public static final int root = 0x7f030020;
        public static final int rv_apklist = 0x7f030021;
        public static final int rv_info = 0x7f030022;
        public static final int setting_item_container = 0x7f030023;
        public static final int switch_item = 0x7f030024;
        public static final int tv_about_key = 0x7f030025;
        public static final int tv_about_value = 0x7f030026;
        public static final int tv_app_manage = 0x7f030027;
        public static final int tv_curr_port = 0x7f030028;
        public static final int tv_dialog_message = 0x7f030029;
        public static final int tv_dialog_title = 0x7f03002a;
        public static final int tv_divider = 0x7f03002b;
        public static final int tv_host_ip = 0x7f03002c;
        public static final int tv_key = 0x7f03002d;
        public static final int tv_player_control_feature_state = 0x7f03002e;
        public static final int tv_protocal = 0x7f03002f;
        public static final int tv_redtip = 0x7f030030;
        public static final int tv_tip = 0x7f030031;
        public static final int tv_title = 0x7f030032;
        public static final int tv_totalStorage = 0x7f030033;
        public static final int tv_usedStorage = 0x7f030034;
        public static final int tv_value = 0x7f030035;

        private id() {
        }
    }

    public static final class layout {
        public static final int aboutus_item = 0x7f040000;
        public static final int activity_aboutus = 0x7f040001;
        public static final int activity_aboutus_vertical = 0x7f040002;
        public static final int activity_device_info = 0x7f040003;
        public static final int activity_item_apkgrid = 0x7f040004;
        public static final int activity_layout_apk_clear_list = 0x7f040005;
        public static final int activity_layout_apk_clear_list_v = 0x7f040006;
        public static final int activity_layout_launcher = 0x7f040007;
        public static final int activity_playcc = 0x7f040008;
        public static final int activity_playcc_v = 0x7f040009;
        public static final int activity_protocol = 0x7f04000a;
        public static final int activity_setting_v3 = 0x7f04000b;
        public static final int device_exit_confirm = 0x7f04000c;
        public static final int device_fs_exit = 0x7f04000d;
        public static final int device_fs_exit_vertical = 0x7f04000e;
        public static final int device_info_item = 0x7f04000f;
        public static final int dialog_user_protacal = 0x7f040010;
        public static final int dialog_user_protacal_v = 0x7f040011;
        public static final int layout_alert = 0x7f040012;
        public static final int layout_platform_item = 0x7f040013;
        public static final int layout_platform_options = 0x7f040014;
        public static final int rotate_degree_list = 0x7f040015;
        public static final int setting_item_special_v3 = 0x7f040016;
        public static final int setting_item_v3 = 0x7f040017;

        private layout() {
        }
    }

    public static final class string {
        public static final int app_name = 0x7f050000;
        public static final int device_about_builddate = 0x7f050001;
        public static final int device_about_developer = 0x7f050002;
        public static final int device_about_privacy = 0x7f050003;
        public static final int device_about_britenia = 0x7f050004;
        public static final int device_about_slogan = 0x7f050005;
        public static final int device_about_telephone = 0x7f050006;
        public static final int device_about_us = 0x7f050007;
        public static final int device_about_vendorname = 0x7f050008;
        public static final int device_about_version = 0x7f050009;
        public static final int device_about_website = 0x7f05000a;
        public static final int device_about_wechat_marketing = 0x7f05000b;
        public static final int device_app_cannot_getappsize = 0x7f05000c;
        public static final int device_app_clean = 0x7f05000d;
        public static final int device_app_clean_btn = 0x7f05000e;
        public static final int device_app_cleanrecommend = 0x7f05000f;
        public static final int device_app_doclean = 0x7f050010;
        public static final int device_app_spaceok = 0x7f050011;
        public static final int device_app_totalspace = 0x7f050012;
        public static final int device_app_update = 0x7f050013;
        public static final int device_app_usedspace = 0x7f050014;
        public static final int device_appclean_title = 0x7f050015;
        public static final int device_back = 0x7f050016;
        public static final int device_bootstart = 0x7f050017;
        public static final int device_clean_cache = 0x7f050018;
        public static final int device_daemon_test = 0x7f050019;
        public static final int device_desktop_apps = 0x7f05001a;
        public static final int device_exit_cancel = 0x7f05001b;
        public static final int device_exit_confirm_tips = 0x7f05001c;
        public static final int device_exit_offlinemode_toast = 0x7f05001d;
        public static final int device_exit_restart = 0x7f05001e;
        public static final int device_exit_settings = 0x7f05001f;
        public static final int device_exit_shutdown = 0x7f050020;
        public static final int device_f_deamon = 0x7f050021;
        public static final int device_f_debugmode = 0x7f050022;
        public static final int device_f_exoplayer = 0x7f050023;
        public static final int device_f_mediaplayer = 0x7f050024;
        public static final int device_f_proxyserver = 0x7f050025;
        public static final int device_f_proxyserver_java = 0x7f050026;
        public static final int device_f_x5 = 0x7f050027;
        public static final int device_f_xwalk = 0x7f050028;
        public static final int device_handle_cancel = 0x7f050029;
        public static final int device_handle_confirm = 0x7f05002a;
        public static final int device_handle_pass = 0x7f05002b;
        public static final int device_index_config = 0x7f05002c;
        public static final int device_info_abi = 0x7f05002d;
        public static final int device_info_account = 0x7f05002e;
        public static final int device_info_board = 0x7f05002f;
        public static final int device_info_brand = 0x7f050030;
        public static final int device_info_builddate = 0x7f050031;
        public static final int device_info_channel = 0x7f050032;
        public static final int device_info_engine = 0x7f050033;
        public static final int device_info_exstorage = 0x7f050034;
        public static final int device_info_fingerprint = 0x7f050035;
        public static final int device_info_hardwareid = 0x7f050036;
        public static final int device_info_id = 0x7f050037;
        public static final int device_info_ip = 0x7f050038;
        public static final int device_info_lanmac = 0x7f050039;
        public static final int device_info_manufacturer = 0x7f05003a;
        public static final int device_info_model = 0x7f05003b;
        public static final int device_info_ram = 0x7f05003c;
        public static final int device_info_screenresolution = 0x7f05003d;
        public static final int device_info_serialno = 0x7f05003e;
        public static final int device_info_storage = 0x7f05003f;
        public static final int device_info_system = 0x7f050040;
        public static final int device_info_systemversion = 0x7f050041;
        public static final int device_info_title = 0x7f050042;
        public static final int device_info_uiresolution = 0x7f050043;
        public static final int device_info_version = 0x7f050044;
        public static final int device_info_versiontype = 0x7f050045;
        public static final int device_info_wifimac = 0x7f050046;
        public static final int device_infos = 0x7f050047;
        public static final int device_logout = 0x7f050048;
        public static final int device_nettest = 0x7f050049;
        public static final int device_offlinemode = 0x7f05004a;
        public static final int device_pluginlist = 0x7f05004b;
        public static final int device_power_boot = 0x7f05004c;
        public static final int device_rtcenable = 0x7f05004d;
        public static final int device_screenrotate = 0x7f05004e;
        public static final int device_sdcard = 0x7f05004f;
        public static final int device_setting_daemon_noton = 0x7f050050;
        public static final int device_setting_fastboot_disabled = 0x7f050051;
        public static final int device_setting_fastboot_enabled = 0x7f050052;
        public static final int device_setting_offlinemode_disabled = 0x7f050053;
        public static final int device_setting_offlinemode_enabled = 0x7f050054;
        public static final int device_setting_poweron_disabled = 0x7f050055;
        public static final int device_setting_poweron_enabled = 0x7f050056;
        public static final int device_setting_timing_disabled = 0x7f050057;
        public static final int device_setting_timing_enabled = 0x7f050058;
        public static final int device_settings_indexurl = 0x7f050059;
        public static final int device_settings_off = 0x7f05005a;
        public static final int device_settings_on = 0x7f05005b;
        public static final int device_settings_system_error = 0x7f05005c;
        public static final int device_settings_uploadlog = 0x7f05005d;
        public static final int device_settings_uploadlogs_failed = 0x7f05005e;
        public static final int device_storage_clean = 0x7f05005f;
        public static final int device_system_sets = 0x7f050060;
        public static final int device_upload_logs = 0x7f050061;
        public static final int device_usb_taskrunning = 0x7f050062;
        public static final int device_usb_verify_failed = 0x7f050063;
        public static final int player_rotate_180 = 0x7f050064;
        public static final int player_rotate_270 = 0x7f050065;
        public static final int player_rotate_90 = 0x7f050066;
        public static final int player_rotate_followsystem = 0x7f050067;
        public static final int player_rotate_warning = 0x7f050068;
        public static final int player_rotation_options = 0x7f050069;
        public static final int title_settings = 0x7f05006a;

        private string() {
        }
    }
}

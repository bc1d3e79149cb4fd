package org.selrera.anime;

public final class R {

    private R() {}

    public static final class anim {
        public static int native_dialog_enter = 0x7f010019;
        public static int native_dialog_exit = 0x7f01001a;

        private anim() {}
    }

    public static final class bool {
        public static int selrera_native_hdr_enabled = 0x7f050002;
        public static int selrera_preview_web_layer = 0x7f050003;

        private bool() {}
    }

    public static final class color {
        public static int app_launch_background = 0x7f06001d;
        public static int ic_launcher_background = 0x7f060049;
        public static int native_player_accent = 0x7f060056;
        public static int native_player_accent_soft = 0x7f060057;
        public static int native_player_edge = 0x7f060058;
        public static int native_player_edge_bright = 0x7f060059;
        public static int native_player_glass_bottom = 0x7f06005a;
        public static int native_player_glass_pressed = 0x7f06005b;
        public static int native_player_glass_top = 0x7f06005c;
        public static int native_player_mode_text = 0x7f06005d;
        public static int native_player_selection = 0x7f06005e;
        public static int native_player_surface = 0x7f06005f;
        public static int native_player_text = 0x7f060060;
        public static int native_player_text_muted = 0x7f060061;
        public static int native_player_track = 0x7f060062;

        private color() {}
    }

    public static final class dimen {
        public static int native_player_4k_min_width = 0x7f070064;
        public static int native_player_action_row_height = 0x7f070065;
        public static int native_player_bottom_bottom_padding = 0x7f070066;
        public static int native_player_bottom_horizontal_padding = 0x7f070067;
        public static int native_player_bottom_top_padding = 0x7f070068;
        public static int native_player_center_gap = 0x7f070069;
        public static int native_player_center_primary_size = 0x7f07006a;
        public static int native_player_center_secondary_size = 0x7f07006b;
        public static int native_player_level_meter_height = 0x7f07006c;
        public static int native_player_loading_wordmark_height = 0x7f07006d;
        public static int native_player_loading_wordmark_width = 0x7f07006e;
        public static int native_player_outro_min_width = 0x7f07006f;
        public static int native_player_panel_margin_bottom = 0x7f070070;
        public static int native_player_panel_width = 0x7f070071;
        public static int native_player_progress_height = 0x7f070072;
        public static int native_player_seek_bottom_padding = 0x7f070073;
        public static int native_player_seek_horizontal_padding = 0x7f070074;
        public static int native_player_seek_preview_height = 0x7f070075;
        public static int native_player_seek_preview_width = 0x7f070076;
        public static int native_player_seek_top_padding = 0x7f070077;
        public static int native_player_skip_margin_end = 0x7f070078;
        public static int native_player_skip_min_width = 0x7f070079;
        public static int native_player_slider_height = 0x7f07007a;
        public static int native_player_speed_min_width = 0x7f07007b;
        public static int native_player_time_width = 0x7f07007c;
        public static int native_player_top_bottom_padding = 0x7f07007d;
        public static int native_player_top_horizontal_padding = 0x7f07007e;
        public static int native_player_top_min_height = 0x7f07007f;
        public static int native_player_top_vertical_padding = 0x7f070080;
        public static int native_player_touch_target = 0x7f070081;

        private dimen() {}
    }

    public static final class drawable {
        public static int selrera_anime_wordmark = 0x7f080052;
        public static int selrera_launcher_art = 0x7f080053;
        public static int ic_launcher_background = 0x7f08007b;
        public static int ic_launcher_foreground = 0x7f08007c;
        public static int ic_native_back = 0x7f08007d;
        public static int ic_native_brightness = 0x7f08007e;
        public static int ic_native_cast = 0x7f08007f;
        public static int ic_native_check = 0x7f080080;
        public static int ic_native_close = 0x7f080081;
        public static int ic_native_enhance = 0x7f080082;
        public static int ic_native_fast_forward = 0x7f080083;
        public static int ic_native_mute = 0x7f080084;
        public static int ic_native_next = 0x7f080085;
        public static int ic_native_pause = 0x7f080086;
        public static int ic_native_play = 0x7f080087;
        public static int ic_native_playlist = 0x7f080088;
        public static int ic_native_previous = 0x7f080089;
        public static int ic_native_volume = 0x7f08008a;
        public static int ic_native_warning = 0x7f08008b;
        public static int native_cast_dialog_background = 0x7f08008d;
        public static int native_cast_empty_background = 0x7f08008e;
        public static int native_cast_route_background = 0x7f08008f;
        public static int native_player_4k_badge_background = 0x7f080090;
        public static int native_player_4k_button_background = 0x7f080091;
        public static int native_player_bottom_scrim = 0x7f080092;
        public static int native_player_circle_button_background = 0x7f080093;
        public static int native_player_comparison_background = 0x7f080094;
        public static int native_player_control_ripple = 0x7f080095;
        public static int native_player_dialog_background = 0x7f080096;
        public static int native_player_dialog_primary_background = 0x7f080097;
        public static int native_player_feedback_background = 0x7f080098;
        public static int native_player_hud_background = 0x7f080099;
        public static int native_player_icon_button_background = 0x7f08009a;
        public static int native_player_level_background = 0x7f08009b;
        public static int native_player_mode_background = 0x7f08009c;
        public static int native_player_panel_background = 0x7f08009d;
        public static int native_player_pause_circle_background = 0x7f08009e;
        public static int native_player_play_circle_background = 0x7f08009f;
        public static int native_player_preview_label_background = 0x7f0800a0;
        public static int native_player_primary_button_background = 0x7f0800a1;
        public static int native_player_primary_circle_button_background = 0x7f0800a2;
        public static int native_player_secondary_button_background = 0x7f0800a3;
        public static int native_player_seekbar_thumb = 0x7f0800a4;
        public static int native_player_seekbar_track = 0x7f0800a5;
        public static int native_player_segment_secondary_background = 0x7f0800a6;
        public static int native_player_speed_button_background = 0x7f0800a7;
        public static int native_player_top_scrim = 0x7f0800a8;
        public static int native_player_warning_background = 0x7f0800a9;
        public static int native_seek_preview_background = 0x7f0800aa;
        public static int splash = 0x7f0800b8;
        public static int splash_transparent = 0x7f0800b9;
        public static int startup_background = 0x7f0800ba;
        public static int startup_overlay_background = 0x7f0800bb;

        private drawable() {}
    }

    public static final class font {
        public static int selrera_fredoka = 0x7f090000;
        public static int selrera_rounded_4k = 0x7f090001;
        public static int selrera_rounded_heavy = 0x7f090002;

        private font() {}
    }

    public static final class id {
        public static int startup_aurora = 0x7f0a00b4;
        public static int startup_overlay = 0x7f0a00b5;
        public static int startup_wordmark = 0x7f0a00b6;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0d001c;
        public static int view_startup_overlay = 0x7f0d0030;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_background = 0x7f0e0001;
        public static int ic_launcher_foreground = 0x7f0e0002;
        public static int ic_launcher_round = 0x7f0e0003;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f10001e;
        public static int asset_statements = 0x7f10001f;
        public static int selrera_web_override = 0x7f100020;
        public static int custom_url_scheme = 0x7f10003c;
        public static int default_web_client_id = 0x7f10003e;
        public static int gcm_defaultSenderId = 0x7f100049;
        public static int google_api_key = 0x7f10004d;
        public static int google_app_id = 0x7f10004e;
        public static int google_crash_reporting_api_key = 0x7f10004f;
        public static int google_storage_bucket = 0x7f100050;
        public static int native_cast_close = 0x7f100051;
        public static int native_cast_description = 0x7f100052;
        public static int native_cast_empty_description = 0x7f100053;
        public static int native_cast_empty_title = 0x7f100054;
        public static int native_cast_route_ready = 0x7f100055;
        public static int native_cast_route_selected = 0x7f100056;
        public static int native_cast_title = 0x7f100057;
        public static int native_player_anime4k = 0x7f100058;
        public static int native_player_anime4k_cancel = 0x7f100059;
        public static int native_player_anime4k_continue = 0x7f10005a;
        public static int native_player_anime4k_enhanced_preview = 0x7f10005b;
        public static int native_player_anime4k_original = 0x7f10005c;
        public static int native_player_anime4k_preview_caption = 0x7f10005d;
        public static int native_player_anime4k_ready_mode = 0x7f10005e;
        public static int native_player_anime4k_warning_body = 0x7f10005f;
        public static int native_player_anime4k_warning_title = 0x7f100060;
        public static int native_player_back = 0x7f100061;
        public static int native_player_cast = 0x7f100062;
        public static int native_player_loading = 0x7f100063;
        public static int native_player_mode_balanced = 0x7f100064;
        public static int native_player_mode_fast = 0x7f100065;
        public static int native_player_mode_off = 0x7f100066;
        public static int native_player_mode_quality = 0x7f100067;
        public static int native_player_mute = 0x7f100068;
        public static int native_player_next = 0x7f100069;
        public static int native_player_pause = 0x7f10006a;
        public static int native_player_play = 0x7f10006b;
        public static int native_player_previous = 0x7f10006c;
        public static int native_player_unknown_time = 0x7f10006d;
        public static int native_player_unmute = 0x7f10006e;
        public static int native_player_volume = 0x7f10006f;
        public static int package_name = 0x7f100071;
        public static int project_id = 0x7f100072;
        public static int title_activity_main = 0x7f100075;

        private string() {}
    }

    public static final class style {
        public static int Animation_Selrera_Anime4KDialog = 0x7f110005;
        public static int AppTheme = 0x7f110006;
        public static int AppTheme_NativePlayer = 0x7f110007;
        public static int AppTheme_NoActionBar = 0x7f110008;
        public static int AppTheme_NoActionBarLaunch = 0x7f110009;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f130000;

        private xml() {}
    }
}

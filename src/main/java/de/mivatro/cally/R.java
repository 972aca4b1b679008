package de.mivatro.cally;

public final class R {
private R() {}

public static final class drawable {
private drawable() {}

public static int ic_arrow_left = 0x7f010000;

public static int ic_arrow_right = 0x7f010001;

public static int ic_arrow_up_right = 0x7f010002;

public static int ic_audio_lines = 0x7f010003;

public static int ic_award = 0x7f010004;

public static int ic_badge_check = 0x7f010005;

public static int ic_book_open = 0x7f010006;

public static int ic_briefcase_business = 0x7f010007;

public static int ic_building_2 = 0x7f010008;

public static int ic_calendar_clock = 0x7f010009;

public static int ic_calendar_days = 0x7f01000a;

public static int ic_chart_no_axes_column_increasing = 0x7f01000b;

public static int ic_check = 0x7f01000c;

public static int ic_chevron_down = 0x7f01000d;

public static int ic_chevron_right = 0x7f01000e;

public static int ic_circle_check = 0x7f01000f;

public static int ic_circle_help = 0x7f010010;

public static int ic_circle_plus = 0x7f010011;

public static int ic_cloud = 0x7f010012;

public static int ic_cloud_check = 0x7f010013;

public static int ic_crosshair = 0x7f010014;

public static int ic_crown = 0x7f010015;

public static int ic_download = 0x7f010016;

public static int ic_external_link = 0x7f010017;

public static int ic_eye = 0x7f010018;

public static int ic_eye_off = 0x7f010019;

public static int ic_flame = 0x7f01001a;

public static int ic_gamepad_2 = 0x7f01001b;

public static int ic_handshake = 0x7f01001c;

public static int ic_headset = 0x7f01001d;

public static int ic_history = 0x7f01001e;

public static int ic_house = 0x7f01001f;

public static int ic_key_round = 0x7f010020;

public static int ic_lock = 0x7f010021;

public static int ic_log_out = 0x7f010022;

public static int ic_mail = 0x7f010023;

public static int ic_medal = 0x7f010024;

public static int ic_message_circle = 0x7f010025;

public static int ic_mic = 0x7f010026;

public static int ic_notebook_pen = 0x7f010027;

public static int ic_party_popper = 0x7f010028;

public static int ic_pencil = 0x7f010029;

public static int ic_phone = 0x7f01002a;

public static int ic_phone_missed = 0x7f01002b;

public static int ic_phone_outgoing = 0x7f01002c;

public static int ic_play = 0x7f01002d;

public static int ic_plus = 0x7f01002e;

public static int ic_refresh_cw = 0x7f01002f;

public static int ic_rocket = 0x7f010030;

public static int ic_rotate_ccw = 0x7f010031;

public static int ic_search = 0x7f010032;

public static int ic_send = 0x7f010033;

public static int ic_settings_2 = 0x7f010034;

public static int ic_shield_check = 0x7f010035;

public static int ic_shield_off = 0x7f010036;

public static int ic_sparkles = 0x7f010037;

public static int ic_star = 0x7f010038;

public static int ic_swords = 0x7f010039;

public static int ic_target = 0x7f01003a;

public static int ic_timer = 0x7f01003b;

public static int ic_trash_2 = 0x7f01003c;

public static int ic_trending_up = 0x7f01003d;

public static int ic_trophy = 0x7f01003e;

public static int ic_user_round = 0x7f01003f;

public static int ic_user_round_plus = 0x7f010040;

public static int ic_users = 0x7f010041;

public static int ic_x = 0x7f010042;

public static int ic_zap = 0x7f010043;

public static int icon = 0x7f010044;
}

public static final class style {
private style() {}

public static int CallyTheme = 0x7f030000;
}

public static final class xml {
private xml() {}

public static int private_data = 0x7f040000;
}
}

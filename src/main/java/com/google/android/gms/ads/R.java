package com.google.android.gms.ads;

public final class R {
    public static final class attr {
        public static final int adSize = 0x7f010000;
        public static final int adSizes = 0x7f010001;
        public static final int adUnitId = 0x7f010002;
        public static final int ambientEnabled = 0x7f010016;
        public static final int buttonSize = 0x7f010017;
        public static final int cameraBearing = 0x7f010007;
        public static final int cameraTargetLat = 0x7f010008;
        public static final int cameraTargetLng = 0x7f010009;
        public static final int cameraTilt = 0x7f01000a;
        public static final int cameraZoom = 0x7f01000b;
        public static final int circleCrop = 0x7f010005;
        public static final int colorScheme = 0x7f010018;
        public static final int imageAspectRatio = 0x7f010004;
        public static final int imageAspectRatioAdjust = 0x7f010003;
        public static final int liteMode = 0x7f01000c;
        public static final int mapType = 0x7f010006;
        public static final int scopeUris = 0x7f010019;
        public static final int uiCompass = 0x7f01000d;
        public static final int uiMapToolbar = 0x7f010015;
        public static final int uiRotateGestures = 0x7f01000e;
        public static final int uiScrollGestures = 0x7f01000f;
        public static final int uiTiltGestures = 0x7f010010;
        public static final int uiZoomControls = 0x7f010011;
        public static final int uiZoomGestures = 0x7f010012;
        public static final int useViewLifecycle = 0x7f010013;
        public static final int zOrderOnTop = 0x7f010014;
    }

    public static final class color {
        public static final int common_action_bar_splitter = 0x7f0d0017;
        public static final int common_google_signin_btn_text_dark = 0x7f0d0053;
        public static final int common_google_signin_btn_text_dark_default = 0x7f0d0018;
        public static final int common_google_signin_btn_text_dark_disabled = 0x7f0d0019;
        public static final int common_google_signin_btn_text_dark_focused = 0x7f0d001a;
        public static final int common_google_signin_btn_text_dark_pressed = 0x7f0d001b;
        public static final int common_google_signin_btn_text_light = 0x7f0d0054;
        public static final int common_google_signin_btn_text_light_default = 0x7f0d001c;
        public static final int common_google_signin_btn_text_light_disabled = 0x7f0d001d;
        public static final int common_google_signin_btn_text_light_focused = 0x7f0d001e;
        public static final int common_google_signin_btn_text_light_pressed = 0x7f0d001f;
        public static final int common_plus_signin_btn_text_dark = 0x7f0d0055;
        public static final int common_plus_signin_btn_text_dark_default = 0x7f0d0020;
        public static final int common_plus_signin_btn_text_dark_disabled = 0x7f0d0021;
        public static final int common_plus_signin_btn_text_dark_focused = 0x7f0d0022;
        public static final int common_plus_signin_btn_text_dark_pressed = 0x7f0d0023;
        public static final int common_plus_signin_btn_text_light = 0x7f0d0056;
        public static final int common_plus_signin_btn_text_light_default = 0x7f0d0024;
        public static final int common_plus_signin_btn_text_light_disabled = 0x7f0d0025;
        public static final int common_plus_signin_btn_text_light_focused = 0x7f0d0026;
        public static final int common_plus_signin_btn_text_light_pressed = 0x7f0d0027;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 0x7f020056;
        public static final int common_google_signin_btn_icon_dark = 0x7f020057;
        public static final int common_google_signin_btn_icon_dark_disabled = 0x7f020058;
        public static final int common_google_signin_btn_icon_dark_focused = 0x7f020059;
        public static final int common_google_signin_btn_icon_dark_normal = 0x7f02005a;
        public static final int common_google_signin_btn_icon_dark_pressed = 0x7f02005b;
        public static final int common_google_signin_btn_icon_light = 0x7f02005c;
        public static final int common_google_signin_btn_icon_light_disabled = 0x7f02005d;
        public static final int common_google_signin_btn_icon_light_focused = 0x7f02005e;
        public static final int common_google_signin_btn_icon_light_normal = 0x7f02005f;
        public static final int common_google_signin_btn_icon_light_pressed = 0x7f020060;
        public static final int common_google_signin_btn_text_dark = 0x7f020061;
        public static final int common_google_signin_btn_text_dark_disabled = 0x7f020062;
        public static final int common_google_signin_btn_text_dark_focused = 0x7f020063;
        public static final int common_google_signin_btn_text_dark_normal = 0x7f020064;
        public static final int common_google_signin_btn_text_dark_pressed = 0x7f020065;
        public static final int common_google_signin_btn_text_light = 0x7f020066;
        public static final int common_google_signin_btn_text_light_disabled = 0x7f020067;
        public static final int common_google_signin_btn_text_light_focused = 0x7f020068;
        public static final int common_google_signin_btn_text_light_normal = 0x7f020069;
        public static final int common_google_signin_btn_text_light_pressed = 0x7f02006a;
        public static final int common_ic_googleplayservices = 0x7f02006b;
        public static final int common_plus_signin_btn_icon_dark = 0x7f02006c;
        public static final int common_plus_signin_btn_icon_dark_disabled = 0x7f02006d;
        public static final int common_plus_signin_btn_icon_dark_focused = 0x7f02006e;
        public static final int common_plus_signin_btn_icon_dark_normal = 0x7f02006f;
        public static final int common_plus_signin_btn_icon_dark_pressed = 0x7f020070;
        public static final int common_plus_signin_btn_icon_light = 0x7f020071;
        public static final int common_plus_signin_btn_icon_light_disabled = 0x7f020072;
        public static final int common_plus_signin_btn_icon_light_focused = 0x7f020073;
        public static final int common_plus_signin_btn_icon_light_normal = 0x7f020074;
        public static final int common_plus_signin_btn_icon_light_pressed = 0x7f020075;
        public static final int common_plus_signin_btn_text_dark = 0x7f020076;
        public static final int common_plus_signin_btn_text_dark_disabled = 0x7f020077;
        public static final int common_plus_signin_btn_text_dark_focused = 0x7f020078;
        public static final int common_plus_signin_btn_text_dark_normal = 0x7f020079;
        public static final int common_plus_signin_btn_text_dark_pressed = 0x7f02007a;
        public static final int common_plus_signin_btn_text_light = 0x7f02007b;
        public static final int common_plus_signin_btn_text_light_disabled = 0x7f02007c;
        public static final int common_plus_signin_btn_text_light_focused = 0x7f02007d;
        public static final int common_plus_signin_btn_text_light_normal = 0x7f02007e;
        public static final int common_plus_signin_btn_text_light_pressed = 0x7f02007f;
        public static final int powered_by_google_dark = 0x7f020156;
        public static final int powered_by_google_light = 0x7f020157;
    }

    public static final class id {
        public static final int adjust_height = 0x7f090003;
        public static final int adjust_width = 0x7f090004;
        public static final int auto = 0x7f09000d;
        public static final int dark = 0x7f09000e;
        public static final int hybrid = 0x7f090006;
        public static final int icon_only = 0x7f09000a;
        public static final int light = 0x7f09000f;
        public static final int none = 0x7f090005;
        public static final int normal = 0x7f090007;
        public static final int satellite = 0x7f090008;
        public static final int standard = 0x7f09000b;
        public static final int terrain = 0x7f090009;
        public static final int wide = 0x7f09000c;
    }

    public static final class integer {
        public static final int google_play_services_version = 0x7f0e0000;
    }

    public static final class raw {
        public static final int gtm_analytics = 0x7f060000;
    }

    public static final class string {
        public static final int accept = 0x7f0700fd;
        public static final int auth_google_play_services_client_facebook_display_name = 0x7f0700fe;
        public static final int auth_google_play_services_client_google_display_name = 0x7f0700ff;
        public static final int common_android_wear_notification_needs_update_text = 0x7f070000;
        public static final int common_android_wear_update_text = 0x7f070001;
        public static final int common_android_wear_update_title = 0x7f070002;
        public static final int common_google_play_services_api_unavailable_text = 0x7f070003;
        public static final int common_google_play_services_enable_button = 0x7f070004;
        public static final int common_google_play_services_enable_text = 0x7f070005;
        public static final int common_google_play_services_enable_title = 0x7f070006;
        public static final int common_google_play_services_error_notification_requested_by_msg = 0x7f070007;
        public static final int common_google_play_services_install_button = 0x7f070008;
        public static final int common_google_play_services_install_text_phone = 0x7f070009;
        public static final int common_google_play_services_install_text_tablet = 0x7f07000a;
        public static final int common_google_play_services_install_title = 0x7f07000b;
        public static final int common_google_play_services_invalid_account_text = 0x7f07000c;
        public static final int common_google_play_services_invalid_account_title = 0x7f07000d;
        public static final int common_google_play_services_needs_enabling_title = 0x7f07000e;
        public static final int common_google_play_services_network_error_text = 0x7f07000f;
        public static final int common_google_play_services_network_error_title = 0x7f070010;
        public static final int common_google_play_services_notification_needs_update_title = 0x7f070011;
        public static final int common_google_play_services_notification_ticker = 0x7f070012;
        public static final int common_google_play_services_sign_in_failed_text = 0x7f070013;
        public static final int common_google_play_services_sign_in_failed_title = 0x7f070014;
        public static final int common_google_play_services_unknown_issue = 0x7f070015;
        public static final int common_google_play_services_unsupported_text = 0x7f070016;
        public static final int common_google_play_services_unsupported_title = 0x7f070017;
        public static final int common_google_play_services_update_button = 0x7f070018;
        public static final int common_google_play_services_update_text = 0x7f070019;
        public static final int common_google_play_services_update_title = 0x7f07001a;
        public static final int common_google_play_services_updating_text = 0x7f07001b;
        public static final int common_google_play_services_updating_title = 0x7f07001c;
        public static final int common_open_on_phone = 0x7f07001d;
        public static final int common_signin_button_text = 0x7f07001e;
        public static final int common_signin_button_text_long = 0x7f07001f;
        public static final int create_calendar_message = 0x7f070100;
        public static final int create_calendar_title = 0x7f070101;
        public static final int decline = 0x7f070102;
        public static final int store_picture_message = 0x7f070104;
        public static final int store_picture_title = 0x7f070105;
    }

    public static final class style {
        public static final int Theme_IAPTheme = 0x7f0a0007;
    }

    public static final class styleable {
        public static final int[] AdsAttrs = {R.attr.adSize, R.attr.adSizes, R.attr.adUnitId};
        public static final int AdsAttrs_adSize = 0x00000000;
        public static final int AdsAttrs_adSizes = 0x00000001;
        public static final int AdsAttrs_adUnitId = 0x00000002;
        public static final int[] LoadingImageView = {R.attr.imageAspectRatioAdjust, R.attr.imageAspectRatio, R.attr.circleCrop};
        public static final int LoadingImageView_circleCrop = 0x00000002;
        public static final int LoadingImageView_imageAspectRatio = 0x00000001;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0x00000000;
        public static final int[] MapAttrs = {R.attr.mapType, R.attr.cameraBearing, R.attr.cameraTargetLat, R.attr.cameraTargetLng, R.attr.cameraTilt, R.attr.cameraZoom, R.attr.liteMode, R.attr.uiCompass, R.attr.uiRotateGestures, R.attr.uiScrollGestures, R.attr.uiTiltGestures, R.attr.uiZoomControls, R.attr.uiZoomGestures, R.attr.useViewLifecycle, R.attr.zOrderOnTop, R.attr.uiMapToolbar, R.attr.ambientEnabled};
        public static final int MapAttrs_ambientEnabled = 0x00000010;
        public static final int MapAttrs_cameraBearing = 0x00000001;
        public static final int MapAttrs_cameraTargetLat = 0x00000002;
        public static final int MapAttrs_cameraTargetLng = 0x00000003;
        public static final int MapAttrs_cameraTilt = 0x00000004;
        public static final int MapAttrs_cameraZoom = 0x00000005;
        public static final int MapAttrs_liteMode = 0x00000006;
        public static final int MapAttrs_mapType = 0x00000000;
        public static final int MapAttrs_uiCompass = 0x00000007;
        public static final int MapAttrs_uiMapToolbar = 0x0000000f;
        public static final int MapAttrs_uiRotateGestures = 0x00000008;
        public static final int MapAttrs_uiScrollGestures = 0x00000009;
        public static final int MapAttrs_uiTiltGestures = 0x0000000a;
        public static final int MapAttrs_uiZoomControls = 0x0000000b;
        public static final int MapAttrs_uiZoomGestures = 0x0000000c;
        public static final int MapAttrs_useViewLifecycle = 0x0000000d;
        public static final int MapAttrs_zOrderOnTop = 0x0000000e;
        public static final int[] SignInButton = {R.attr.buttonSize, R.attr.colorScheme, R.attr.scopeUris};
        public static final int SignInButton_buttonSize = 0x00000000;
        public static final int SignInButton_colorScheme = 0x00000001;
        public static final int SignInButton_scopeUris = 0x00000002;
    }
}

package br.com.valdano.app;

public final class R {

    private R() {}

    public static final class color {
        public static int accent = 2131099673;
        public static int background = 2131099678;
        public static int danger = 2131099709;
        public static int info = 2131099758;
        public static int panel = 2131100415;
        public static int panel_secondary = 2131100416;
        public static int primary = 2131100417;
        public static int purple = 2131100426;
        public static int soft = 2131100433;
        public static int text_primary = 2131100440;
        public static int text_secondary = 2131100441;
        public static int warning = 2131100444;

        private color() {}
    }

    public static final class drawable {
        public static int error_panel_background = 2131230873;
        public static int ic_bolt = 2131230879;
        public static int ic_launcher_background = 2131230889;
        public static int ic_launcher_foreground = 2131230890;
        public static int ic_launcher_foreground_bitmap = 2131230891;
        public static int ic_launcher_legacy = 2131230892;
        public static int ic_launcher_legacy_source = 2131230893;
        public static int ic_link = 2131230894;
        public static int ic_login = 2131230895;
        public static int ic_person_add = 2131230903;
        public static int ic_shield = 2131230905;
        public static int loading_panel_background = 2131230907;
        public static int logo_lxp = 2131230908;
        public static int logo_lxp_splash = 2131230909;
        public static int splash_background = 2131230982;
        public static int welcome_background = 2131230986;
        public static int welcome_chip = 2131230987;
        public static int welcome_panel = 2131230988;
        public static int welcome_primary_button = 2131230989;
        public static int welcome_ring_middle = 2131230990;
        public static int welcome_ring_outer = 2131230991;
        public static int welcome_secondary_button = 2131230992;

        private drawable() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131951616;
        public static int file_paths = 2131951617;
        public static int network_security_config = 2131951618;

        private xml() {}
    }

    public static final class id {
        public static int createAccountButton = 2131296374;
        public static int discoverButton = 2131296396;
        public static int enterButton = 2131296417;
        public static int errorMessage = 2131296418;
        public static int errorState = 2131296419;
        public static int errorTitle = 2131296420;
        public static int loadingOverlay = 2131296484;
        public static int retryButton = 2131296597;
        public static int root = 2131296603;
        public static int titleAccent = 2131296695;
        public static int webView = 2131296726;
        public static int welcomeState = 2131296727;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131492892;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int brand_express = 2131755044;
        public static int brand_link = 2131755045;
        public static int create_account = 2131755076;
        public static int discover_action = 2131755078;
        public static int discover_support = 2131755079;
        public static int discover_title = 2131755080;
        public static int enter = 2131755081;
        public static int fast = 2131755087;
        public static int integrated = 2131755100;
        public static int loading = 2131755102;
        public static int loading_short = 2131755103;
        public static int logo_description = 2131755104;
        public static int offline_message = 2131755205;
        public static int offline_title = 2131755206;
        public static int retry = 2131755212;
        public static int secure = 2131755217;
        public static int server_error_message = 2131755218;
        public static int server_error_title = 2131755219;
        public static int wait_moment = 2131755223;
        public static int welcome_support = 2131755224;
        public static int welcome_title = 2131755225;
        public static int welcome_title_accent = 2131755226;

        private string() {}
    }

    public static final class style {
        public static int Theme_ValdaNo = 2131821095;

        private style() {}
    }

}

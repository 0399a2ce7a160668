package com.zenretec.amazingfastbrowsing;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_add = 2131230884;
        public static int ic_ai_advisor = 2131230885;
        public static int ic_ai_advisor_off = 2131230886;
        public static int ic_back = 2131230889;
        public static int ic_bookmark = 2131230890;
        public static int ic_bookmark_add = 2131230891;
        public static int ic_cast = 2131230898;
        public static int ic_chevron = 2131230900;
        public static int ic_close = 2131230901;
        public static int ic_connections = 2131230902;
        public static int ic_dark_mode = 2131230903;
        public static int ic_download = 2131230906;
        public static int ic_forward = 2131230907;
        public static int ic_fullscreen = 2131230908;
        public static int ic_history = 2131230941;
        public static int ic_home = 2131230942;
        public static int ic_hotspot = 2131230943;
        public static int ic_launcher = 2131230944;
        public static int ic_launcher_foreground = 2131230945;
        public static int ic_light_mode = 2131230946;
        public static int ic_lightning = 2131230947;
        public static int ic_menu = 2131230954;
        public static int ic_notification = 2131231086;
        public static int ic_pause = 2131231087;
        public static int ic_play = 2131231088;
        public static int ic_reliable = 2131231089;
        public static int ic_reload = 2131231090;
        public static int ic_search = 2131231091;
        public static int ic_settings = 2131231092;
        public static int ic_share = 2131231093;
        public static int ic_shield = 2131231094;
        public static int ic_tabs = 2131231095;
        public static int ic_tune = 2131231096;
        public static int ic_upload = 2131231098;
        public static int tab_logo = 2131231191;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        private mipmap() {
        }
    }

    public static final class color {
        public static int launcher_background = 2131099733;

        private color() {
        }
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int browser_short_name = 2131623965;
        public static int browser_tagline = 2131623966;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131689477;
        public static int AppThemeLight = 2131689478;
        public static int CastDialogTheme = 2131689635;
        public static int CastDialogThemeLight = 2131689636;
        public static int CastTheme = 2131689640;
        public static int CastThemeLight = 2131689641;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 2131820544;

        private xml() {
        }
    }
}

package com.tellarel.app;

/** Application resource ids. */
public final class R {

    private R() {}

    public static final class id {
        private id() {}
        public static int webview = 0x7f0800b5;
        public static int root_layout = 0x7f080078;
        public static int empty_state = 0x7f080052;
        public static int action_settings = 0x7f080037;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
    }

    public static final class menu {
        private menu() {}
        public static int menu_main = 0x7f0c0000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0e001c;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_arrow_back = 0x7f070057;
        public static int ic_launcher_background = 0x7f07005e;
        public static int ic_launcher_foreground = 0x7f07005f;
        public static int ic_settings = 0x7f070061;
        public static int ic_notification = 0x7f070060;
    }

    public static final class color {
        private color() {}
        public static int tellarel_green = 0x7f050045;
        public static int tellarel_bg = 0x7f050043;
        public static int tellarel_black = 0x7f050044;
        public static int tellarel_white = 0x7f050046;
    }

    public static final class style {
        private style() {}
        public static int Theme_Tellarel = 0x7f0f010a;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }
}

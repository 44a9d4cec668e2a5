package com.norvirix.yiyudevice;

public final class R {

        private R() {}

        public static final class color {
                public static int yiyu_accent = 2131034203;
                public static int yiyu_background = 2131034204;
                private color() {}
        }

        public static final class drawable {
                public static int ic_launcher_background = 2131165277;
                public static int ic_notification = 2131165278;
                private drawable() {}
        }

        public static final class font {
                public static int dinish_semibold = 2131230720;
                private font() {}
        }

        public static final class mipmap {
                public static int ic_launcher = 2131558400;
                public static int ic_launcher_foreground = 2131558401;
                public static int ic_launcher_round = 2131558402;
                private mipmap() {}
        }

        public static final class string {
                public static int app_name = 2131689500;
                private string() {}
        }

        public static final class style {
                public static int Theme_YiYu = 2131755279;
                private style() {}
        }
}

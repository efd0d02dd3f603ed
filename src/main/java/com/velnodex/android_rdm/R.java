package com.velnodex.android_rdm;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static final int black = 2131034145;
        public static final int blue_500 = 2131034146;
        public static final int blue_700 = 2131034147;
        public static final int purple_200 = 2131034869;
        public static final int purple_500 = 2131034870;
        public static final int purple_700 = 2131034871;
        public static final int teal_200 = 2131034884;
        public static final int teal_700 = 2131034885;
        public static final int white = 2131034888;
    }

    public static final class drawable {
        private drawable() {}

        public static final int ic_launcher_background = 2131165323;
        public static final int ic_launcher_foreground = 2131165324;
    }

    public static final class id {
        private id() {}

        public static final int actionTextView = 2131230770;
        public static final int appMonitorTextView = 2131230801;
        public static final int httpServerCheckBox = 2131230934;
        public static final int httpServerPortEditText = 2131230935;
        public static final int httpServerTextView = 2131230936;
        public static final int logTextView = 2131230963;
        public static final int versionTextView = 2131231202;
        public static final int webSocketCheckBox = 2131231212;
        public static final int webSocketTextView = 2131231213;
    }

    public static final class layout {
        private layout() {}

        public static final int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {}

        public static final int ic_launcher = 2131558400;
        public static final int ic_launcher_foreground = 2131558401;
        public static final int ic_launcher_round = 2131558402;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 2131689500;
        public static final int app_version = 2131689501;
    }

    public static final class style {
        private style() {}

        public static final int Theme_Androidrdm = 2131755531;
    }

    public static final class xml {
        private xml() {}

        public static final int backup_rules = 2131886080;
        public static final int data_extraction_rules = 2131886081;
    }
}

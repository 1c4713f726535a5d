package com.brinotra.lumingo;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int fox_weiqi = 0x7f040002;
        public static int about_icon = 0x7f040000;
        public static int analyze_icon = 0x7f040001;
        public static int share_brand_icon = 0x7f040016;
        public static int tencent_weiqi = 0x7f040017;
    }

    public static final class layout {
        private layout() {}
        public static int activity_probe = 0x7f070000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
        public static int ic_launcher_round = 0x7f080002;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f0d0000;
        public static int photo_paths = 0x7f0d0001;
    }

    public static final class raw {
        private raw() {}
        public static int stone = 0x7f090002;
        public static int deadstone = 0x7f090000;
        public static int deadstonemore = 0x7f090001;

    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f020004;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0a0004;
        public static int app_label = 0x7f0a0003;
        public static int probe_run = 0x7f0a0058;
        public static int probe_copy = 0x7f0a0057;
    }

    public static final class id {
        private id() {}
        public static int probe_run = 0x7f050053;
        public static int probe_scroll = 0x7f050054;
        public static int probe_copy = 0x7f050051;
        public static int probe_report = 0x7f050052;
    }
}

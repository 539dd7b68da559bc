package com.tortadex.analytics;

/**
 * Resource IDs.
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int brand_monolith  = 0x7f040015;
        public static int brand_wordmark  = 0x7f040016;
        public static int app_symbol      = 0x7f040013;
        public static int brand_mark      = 0x7f040014;

        public static int ic_launcher_foreground   = 0x7f04001d;
        public static int ic_launcher_monochrome   = 0x7f04001e;
        public static int ic_notification          = 0x7f04001f;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    public static final class color {
        private color() {}
        public static int icon_bg = 0x7f020004;
    }

    public static final class xml {
        private xml() {}
        public static int document_paths      = 0x7f0c0000;
        public static int network_security_config = 0x7f0c0001;
    }
}

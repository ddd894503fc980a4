package com.lanvalio.appkit.core;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int app_name = 0x7f130110;
        public static int appkit_core_version = 0x7f130112;
        public static int MANIFEST_CLOGGING_KEY = 0x7f130040;
        public static int MANIFEST_FLOGGING_KEY = 0x7f130041;
    }
}

package com.lanvalio.ble.core;

public final class R {
    private R() {}

    public static final class string {
        public static int BLE_CORE_SCAN_RESULT_ACTION = 2131951626;
        public static int app_name = 2131951888;
        public static int ble_core_version = 2131951896;

        private string() {}
    }
}

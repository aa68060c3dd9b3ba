package com.telmelio.imageutil;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static final int row_from = 0x7f0b004f;
    }

    public static final class string {
        private string() {}
        public static final int app_name = 0x7f0e001d;
    }
}

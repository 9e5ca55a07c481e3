package com.calretra.app;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 0x7f04001c;
        public static int launch_background = 0x7f04001d;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f090000;
    }
    public static final class xml {
        private xml() {}
        public static int camera_paths = 0x7f0b0000;
        public static int update_paths = 0x7f0b0001;
    }
}

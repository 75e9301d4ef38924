package ru.caltebex.gps;

public final class R {
    private R() {}

    public static final class drawable {
        public static int busstop_gps = 0x7f040000;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f080003;

        private string() {}
    }

    public static final class style {
        public static int BusstopGpsTheme = 0x7f090000;

        private style() {}
    }

    public static final class xml {
        public static int gps_network_security = 0x7f0b0000;

        private xml() {}
    }
}

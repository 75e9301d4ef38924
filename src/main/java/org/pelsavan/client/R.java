package org.pelsavan.client;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_tracker_notification = 2130968604;

        private drawable() {}
    }
}

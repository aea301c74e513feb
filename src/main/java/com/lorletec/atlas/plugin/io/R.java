package com.lorletec.atlas.plugin.io;

public final class R {
    private R() {}


    public static final class string {

        public static final int missing_target_file = 2131689608;
        public static final int missing_target_url = 2131689609;
        public static final int read_file_failed = 2131689673;

        private string() {}
    }

}

package com.lorletec.atlas.plugin.app;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static final int app_info_get_failed = 2131689503;
        public static final int exit_mode_invalid = 2131689534;
        public static final int language_type_invalid = 2131689552;
        public static final int last_words = 2131689553;
    }
}

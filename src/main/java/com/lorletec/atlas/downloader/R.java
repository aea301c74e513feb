package com.lorletec.atlas.downloader;

public final class R {
    private R() {}

    public static final class string {
        public static final int downloaded_url_mismatch = 2131689531;
        public static final int invalid_url = 2131689543;
        public static final int invalid_urls = 2131689544;
        public static final int md5_check_failed = 2131689600;
        public static final int md5s_mismatch = 2131689601;
        public static final int missing_callback_id = 2131689605;
        public static final int missing_url = 2131689610;
        public static final int missing_urls = 2131689611;
        public static final int paths_mismatch = 2131689661;
        public static final int progress_description = 2131689672;
        public static final int targets_mismatch = 2131689678;

        private string() {}
    }
}

package com.lorletec.atlas.plugin.runtime;

public final class R {
    private R() {}


    public static final class drawable {

        public static final int icon_back = 2131165311;

        private drawable() {}
    }

    public static final class string {

        public static final int missing_url = 2131689610;

        private string() {}
    }

}

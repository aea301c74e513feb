package com.lorletec.atlas.splash;

/**
 * @Description: the com.lorletec.atlas.splash R
 */
public final class R {
    private R() {
    }

    public static final class style {
        public static final int SplashScreen = 2131755375;

        private style() {
        }
    }

    public static final class layout {
        public static final int activity_splash_screen = 2131427357;

        private layout() {
        }
    }

    public static final class id {
        public static final int dummy_text = 2131230903;

        private id() {
        }
    }
}

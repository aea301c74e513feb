package com.lorletec.atlas.plugin.cordova.statusbar;

public final class R {
    private R() {}
}

package com.lorletec.atlas.plugin.zip;

public final class R {
    private R() {
    }
}

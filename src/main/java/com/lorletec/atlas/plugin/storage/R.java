package com.lorletec.atlas.plugin.storage;

public final class R {
    private R() {}
}

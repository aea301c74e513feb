package com.lorletec.atlas.plguin.cordova.ble.central;

public final class R {
    private R() {
    }
}

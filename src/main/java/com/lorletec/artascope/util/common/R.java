package com.lorletec.artascope.util.common;

public final class R {

    private R() {
        // Default constructor private
    }

}

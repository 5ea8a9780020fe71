package com.oplus.pcengine.freerdp;

public final class R {

    // Prevent instantiation
    private R() {
    }
}

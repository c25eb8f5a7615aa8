package com.calnotro.play_integrity;

public final class R {
    private R() {}
}

package com.calnotro.root_check;

public final class R {
    private R() {}
}

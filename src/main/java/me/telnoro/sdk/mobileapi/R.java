package me.telnoro.sdk.mobileapi;

public final class R {
    private R() {}
}

package com.lorroza.android;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
}

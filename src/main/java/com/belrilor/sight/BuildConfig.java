package com.belrilor.sight;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

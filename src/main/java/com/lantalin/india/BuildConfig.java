package com.lantalin.india;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

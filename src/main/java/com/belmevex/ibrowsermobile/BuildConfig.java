package com.belmevex.ibrowsermobile;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

package com.bravatro.weibo;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

package com.nj.hssn;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

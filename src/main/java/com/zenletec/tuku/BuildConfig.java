package com.zenletec.tuku;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

package com.brarovex.trevolo;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

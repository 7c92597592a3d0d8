package com.dalvera.poikilia;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

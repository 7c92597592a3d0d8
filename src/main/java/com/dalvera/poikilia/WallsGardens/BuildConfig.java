package com.dalvera.poikilia.WallsGardens;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

package ug.ramani.ramani;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

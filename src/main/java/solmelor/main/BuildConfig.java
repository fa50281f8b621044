package solmelor.main;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

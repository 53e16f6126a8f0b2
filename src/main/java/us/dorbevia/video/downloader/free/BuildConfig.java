package us.dorbevia.video.downloader.free;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}

package com.fr.file;

import java.io.File;

/**
 * The server's cache folder: "cache" in the server's folder (fr.home).
 */
public class CacheManager {

    private static final CacheManager INSTANCE = new CacheManager();

    public static CacheManager getProviderInstance() {
        return INSTANCE;
    }

    public File getCacheDirectory() {
        // Read on every call, so a changed fr.home takes effect on the next call. Unset, "webroot"
        // is relative to the working directory.
        return new File(System.getProperty("fr.home", "webroot"), "cache");
    }
}

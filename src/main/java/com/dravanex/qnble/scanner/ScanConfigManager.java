package com.dravanex.qnble.scanner;

/**
 * Holds the one config that every scan reads, so a timeout set before a start applies to it.
 */
public class ScanConfigManager {
    private static final ScanConfigManager INSTANCE = new ScanConfigManager();
    private final ScanConfig config = ScanConfig.builder().build();

    public static ScanConfigManager getInstance() {
        return INSTANCE;
    }

    public ScanConfig getConfig() {
        return config;
    }
}

package com.dravanex.qnble.scanner;

/**
 * Times of a scan in ms: scanOutTime, fail when no device is seen by then; duration, scan that long
 * then pause for interval and scan again. 0 turns each off.
 */
public class ScanConfig {
    private long scanOutTime;
    private long duration;
    private long interval;

    private ScanConfig(Builder builder) {
        scanOutTime = builder.scanOutTime;
        duration = builder.duration;
        interval = builder.interval;
    }

    public static Builder builder() {
        return new Builder();
    }

    public long getScanOutTime() {
        return scanOutTime;
    }

    public void setScanOutTime(long scanOutTime) {
        this.scanOutTime = scanOutTime;
    }

    public long getDuration() {
        return duration;
    }

    public long getInterval() {
        return interval;
    }

    public static class Builder {
        private long scanOutTime;
        private long duration;
        private long interval;

        public ScanConfig build() {
            return new ScanConfig(this);
        }
    }
}

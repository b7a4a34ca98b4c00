// Stand-in for HMS Scan Kit's com.huawei.hms.ml.scan.HmsScanFrameOptions: the scan types (OR-ed
// HmsScanBase flags) and modes for ScanUtil.decode. The stand-in returns at most one code and never
// parses values, so multiMode, parseResult and photoMode are only kept.
package com.huawei.hms.ml.scan;

public class HmsScanFrameOptions {

    public final int mode;
    public final boolean multiMode;
    public final boolean parseResult;
    public final boolean photoMode;

    private HmsScanFrameOptions(int mode, boolean multiMode, boolean parseResult, boolean photoMode) {
        this.mode = mode;
        this.multiMode = multiMode;
        this.parseResult = parseResult;
        this.photoMode = photoMode;
    }

    public static class Creator {
        private int mode;
        private boolean multiMode;
        private boolean parseResult = true;
        private boolean photoMode;

        public Creator setHmsScanTypes(int type, int... moreTypes) {
            mode = type;
            for (int t : moreTypes) mode |= t;
            return this;
        }

        public Creator setMultiMode(boolean multiMode) {
            this.multiMode = multiMode;
            return this;
        }

        public Creator setParseResult(boolean parseResult) {
            this.parseResult = parseResult;
            return this;
        }

        public Creator setPhotoMode(boolean photoMode) {
            this.photoMode = photoMode;
            return this;
        }

        public HmsScanFrameOptions create() {
            return new HmsScanFrameOptions(mode, multiMode, parseResult, photoMode);
        }
    }
}

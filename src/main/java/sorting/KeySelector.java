/*
 * Supplies CodecRankComparator with the comparison key for each encoder candidate.
 */
package sorting;

import app.compare.CodecRankComparator;
import app.galneto.UsbCameraFragment;
import app.galneto.VideoCandidate;

/**
 * Sort keys for encoder candidates. Kind 1: hardware encoders first (key false for a hardware
 * codec, true for a software one).
 */
public final class KeySelector extends CodecRankComparator {
    public final int kind;

    public KeySelector(int kind) {
        this.kind = kind;
    }

    @Override
    protected Comparable key(Object item) {
        VideoCandidate candidate = (VideoCandidate) item;
        // Boolean.compareTo orders false before true, which is what puts hardware codecs ahead of
        // software ones. The item must be a VideoCandidate, or the cast throws.
        return !UsbCameraFragment.isHardwareCodec(candidate.codecInfo);
    }
}

/*
 * Holds one codec choice: a MediaCodecInfo, its VideoCapabilities and a pixel count, compared as a
 * value by all three fields; CandidateComparator kind 0 sorts these.
 */
package app.galneto;

import android.media.MediaCodecInfo;

import intrinsics.Checks;

public final class VideoCandidate {
    public final MediaCodecInfo codecInfo;
    /**
     * The tie-breaker for CandidateComparator kind 0, where the larger count sorts first.
     */
    public final long pixels;
    public final MediaCodecInfo.VideoCapabilities videoCaps;

    public VideoCandidate(MediaCodecInfo mediaCodecInfo, MediaCodecInfo.VideoCapabilities videoCapabilities, long j) {
        this.codecInfo = mediaCodecInfo;
        this.videoCaps = videoCapabilities;
        this.pixels = j;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof VideoCandidate)) {
            return false;
        }
        VideoCandidate videoCandidate = (VideoCandidate) obj;
        if (!Checks.areEqual(this.codecInfo, videoCandidate.codecInfo) || !Checks.areEqual(this.videoCaps, videoCandidate.videoCaps) || this.pixels != videoCandidate.pixels) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int i;
        // Both objects are dereferenced, so a candidate with a null codecInfo or videoCaps cannot
        // be hashed.
        int hashCode = this.codecInfo.hashCode();
        int hashCode2 = this.videoCaps.hashCode();
        i = ((hashCode * 31) + hashCode2) * 31;
        long j = this.pixels;
        // Folds the long's high 32 bits onto the low 32 bits with XOR, the same value
        // Long.hashCode gives.
        return i + ((int) (j ^ (j >>> 32)));
    }

    @Override
    public final String toString() {
        return "Candidate(info=" + this.codecInfo + ", caps=" + this.videoCaps + ", pixels=" + this.pixels + ')';
    }
}

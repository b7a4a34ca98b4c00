/*
 * Holds one audio byte chunk with its pts and flags values in final fields, with equality, hashing
 * and a readable dump.
 */
package app.media;

import java.util.Arrays;
import java.util.Objects;

public final class PendingAudio {
    public PendingAudio(byte[] data, long pts, int flags) {
        this.data = data;
        this.pts = pts;
        this.flags = flags;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PendingAudio)) {
            return false;
        }
        PendingAudio pendingAudio = (PendingAudio) obj;
        // The array is compared by reference, so two instances wrapping distinct arrays with the
        // same bytes are unequal.
        return Objects.equals(this.data, pendingAudio.data) && this.pts == pendingAudio.pts && this.flags == pendingAudio.flags;
    }

    @Override
    public int hashCode() {
        int hash = Arrays.hashCode(this.data) * 31;
        long pts = this.pts;
        // Example: null data hashes to 0, so pts 5 and flags 1 give (5 + 0) * 31 + 1 = 156.
        return ((((int) (pts ^ (pts >>> 32))) + hash) * 31) + this.flags;
    }

    public String toString() {
        return "PendingAudio(data=" + Arrays.toString(this.data) + ", pts=" + this.pts + ", flags=" + this.flags + ")";
    }

    public final byte[] data;
    public final int flags;
    public final long pts;
}

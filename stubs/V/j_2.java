// Stand-in for CameraX (not served): camera-video's EncodedDataImpl under its short name: one
// output buffer of the codec, with its info.
package V;

import android.media.MediaCodec;

public final class j_2 {
    public final MediaCodec a;
    public final int b;
    public final MediaCodec.BufferInfo c;

    public j_2(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
        this.a = codec;
        this.b = index;
        this.c = info;
    }

    /** close: hands the buffer back to the codec. */
    public void close() {
        // A second close here releases the buffer again; CameraX's close returns at once after the
        // first.
        a.releaseOutputBuffer(b, false);
    }
}

// Stand-in for CameraX's androidx.camera.core.ImageReaderProxys: makes image readers.
package androidx.camera.core;

import android.media.ImageReader;

import androidx.camera.core.impl.ImageReaderProxy;

public final class ImageReaderProxys {
    private ImageReaderProxys() {}

    /** A reader of its own (not shared with other use cases) with the given size, format and depth. */
    public static ImageReaderProxy createIsolatedReader(int width, int height, int format, int queueDepth) {
        return new AndroidImageReaderProxy(ImageReader.newInstance(width, height, format, queueDepth));
    }
}

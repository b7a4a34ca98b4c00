// Stand-in for CameraX's androidx.camera.core.AndroidImageReaderProxy: an ImageReaderProxy over an
// android.media.ImageReader.
package androidx.camera.core;

import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import androidx.camera.core.impl.ImageReaderProxy;

import java.util.concurrent.Executor;

public final class AndroidImageReaderProxy implements ImageReaderProxy {
    private final ImageReader imageReader;

    public AndroidImageReaderProxy(ImageReader imageReader) {
        this.imageReader = imageReader;
    }

    @Override
    public synchronized ImageProxy acquireLatestImage() {
        Image image = imageReader.acquireLatestImage();
        return image == null ? null : new AndroidImageProxy(image);
    }

    @Override
    public synchronized ImageProxy acquireNextImage() {
        Image image = imageReader.acquireNextImage();
        return image == null ? null : new AndroidImageProxy(image);
    }

    @Override
    public synchronized void close() {
        imageReader.close();
    }

    @Override
    public synchronized int getMaxImages() {
        return imageReader.getMaxImages();
    }

    @Override
    public synchronized Surface getSurface() {
        return imageReader.getSurface();
    }

    @Override
    public synchronized void setOnImageAvailableListener(OnImageAvailableListener listener, Executor executor) {
        // The reader calls back on the main looper; the listener itself runs on executor.
        imageReader.setOnImageAvailableListener(
                reader -> executor.execute(() -> listener.onImageAvailable(AndroidImageReaderProxy.this)),
                new Handler(Looper.getMainLooper()));
    }

    @Override
    public synchronized void clearOnImageAvailableListener() {
        imageReader.setOnImageAvailableListener(null, null);
    }
}

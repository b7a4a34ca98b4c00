// Stand-in for CameraX's androidx.camera.core.SafeCloseImageReaderProxy: wraps a reader so that
// safeClose() closes it only once every image it handed out is closed.
package androidx.camera.core;

import android.view.Surface;

import androidx.camera.core.impl.ImageReaderProxy;

import java.util.concurrent.Executor;

public class SafeCloseImageReaderProxy implements ImageReaderProxy {
    private final Object lock = new Object();
    private final ImageReaderProxy imageReaderProxy;
    private int outstandingImages;
    private boolean closing;

    public SafeCloseImageReaderProxy(ImageReaderProxy imageReaderProxy) {
        this.imageReaderProxy = imageReaderProxy;
    }

    /** Closes the reader now if no image is out, else once the last one is closed. */
    public void safeClose() {
        synchronized (lock) {
            closing = true;
            imageReaderProxy.clearOnImageAvailableListener();
            if (outstandingImages == 0) {
                close();
            }
        }
    }

    private ImageProxy track(ImageProxy image) {
        if (image == null) {
            return null;
        }
        outstandingImages++;
        return new ForwardingImageProxy(image) {
            private boolean released;

            @Override
            public void close() {
                // The wrapped image is closed on every call here, before the released check,
                // unlike CameraX, whose wrapper passes only the first close through to the image
                // it wraps.
                super.close();
                synchronized (lock) {
                    if (released) {
                        return;
                    }
                    released = true;
                    outstandingImages--;
                    if (closing && outstandingImages == 0) {
                        SafeCloseImageReaderProxy.this.close();
                    }
                }
            }
        };
    }

    @Override
    public ImageProxy acquireLatestImage() {
        synchronized (lock) {
            return track(imageReaderProxy.acquireLatestImage());
        }
    }

    @Override
    public ImageProxy acquireNextImage() {
        synchronized (lock) {
            return track(imageReaderProxy.acquireNextImage());
        }
    }

    @Override
    public void close() {
        synchronized (lock) {
            imageReaderProxy.close();
        }
    }

    @Override
    public int getMaxImages() {
        return imageReaderProxy.getMaxImages();
    }

    @Override
    public Surface getSurface() {
        return imageReaderProxy.getSurface();
    }

    @Override
    public void setOnImageAvailableListener(OnImageAvailableListener listener, Executor executor) {
        // The listener is handed this wrapper, so the images it takes are counted.
        imageReaderProxy.setOnImageAvailableListener(reader -> listener.onImageAvailable(this), executor);
    }

    @Override
    public void clearOnImageAvailableListener() {
        imageReaderProxy.clearOnImageAvailableListener();
    }
}

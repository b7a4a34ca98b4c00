// Stand-in for CameraX's androidx.camera.core.SettableImageProxy: an ImageProxy over another one,
// with its own image info, size and crop rect.
package androidx.camera.core;

import android.graphics.Rect;
import android.util.Size;

public final class SettableImageProxy extends ForwardingImageProxy {
    private final Object lock = new Object();
    private final ImageInfo imageInfo;
    private Rect cropRect;
    private final int width;
    private final int height;

    /** resolution null keeps the wrapped image's size. */
    public SettableImageProxy(ImageProxy imageProxy, Size resolution, ImageInfo imageInfo) {
        super(imageProxy);
        if (resolution == null) {
            this.width = super.getWidth();
            this.height = super.getHeight();
        } else {
            this.width = resolution.getWidth();
            this.height = resolution.getHeight();
        }
        this.imageInfo = imageInfo;
    }

    @Override
    public void setCropRect(Rect rect) {
        Rect crop = rect == null ? null : new Rect(rect);
        // The rect is clipped to the image; one wholly outside it becomes empty.
        if (crop != null && !crop.intersect(0, 0, getWidth(), getHeight())) {
            crop.setEmpty();
        }
        synchronized (lock) {
            cropRect = crop;
        }
    }

    @Override
    public Rect getCropRect() {
        synchronized (lock) {
            return cropRect == null ? new Rect(0, 0, getWidth(), getHeight()) : new Rect(cropRect);
        }
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public ImageInfo getImageInfo() {
        return imageInfo;
    }
}

// Stand-in for CameraX's androidx.camera.core.ForwardingImageProxy: an ImageProxy that hands every
// call to the image it wraps.
package androidx.camera.core;

import android.graphics.Rect;
import android.media.Image;

public abstract class ForwardingImageProxy implements ImageProxy {
    protected final ImageProxy mImage;

    protected ForwardingImageProxy(ImageProxy image) {
        this.mImage = image;
    }

    @Override
    public void close() {
        // No close listeners are kept or told here, unlike CameraX, which notifies its added
        // listeners once the image closes.
        mImage.close();
    }

    @Override
    public Rect getCropRect() {
        return mImage.getCropRect();
    }

    @Override
    public void setCropRect(Rect rect) {
        mImage.setCropRect(rect);
    }

    @Override
    public int getFormat() {
        return mImage.getFormat();
    }

    @Override
    public int getHeight() {
        return mImage.getHeight();
    }

    @Override
    public int getWidth() {
        return mImage.getWidth();
    }

    @Override
    public PlaneProxy[] getPlanes() {
        return mImage.getPlanes();
    }

    @Override
    public ImageInfo getImageInfo() {
        return mImage.getImageInfo();
    }

    @Override
    public Image getImage() {
        return mImage.getImage();
    }
}

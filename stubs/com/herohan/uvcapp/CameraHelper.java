// Stand-in for com.herohan.uvcapp.CameraHelper of the USB camera library (UVCAndroid), not served
// here. It drives the stand-in USB camera (usbcamera.UsbCameraDevice) the way the library drives
// a UVC camera: select (permission) -> device open -> camera open -> preview, with the
// StateCallback events posted to the main thread, and preview frames (NV21) handed to the frame
// callback on a preview thread at the chosen frame rate. Surfaces are accepted but not drawn on.
package com.herohan.uvcapp;

import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.UVCControl;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import usbcamera.UsbCameraDevice;

public class CameraHelper implements ICameraHelper {
    private static final String TAG = "CameraHelper";
    /** The only frame format the stand-in delivers (UVCCamera.PIXEL_FORMAT_NV21). */
    private static final int PIXEL_FORMAT_NV21 = 3;
    /** ImageCapture error codes used by takePicture. */
    private static final int ERROR_FILE_IO = 1;
    private static final int ERROR_CAMERA_CLOSED = 3;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final DeviceHost mHost = new DeviceHost();
    private final List<Surface> mSurfaces = new CopyOnWriteArrayList<>();
    private volatile StateCallback mCallback;
    private volatile boolean mReleased;
    private UsbDevice mUsbDevice;
    private volatile UsbCameraDevice mDevice;
    private boolean mDeviceOpen;
    private volatile boolean mCameraOpen;
    private volatile Size mPreviewSize;
    private boolean mPreviewing;
    private volatile IFrameCallback mFrameCallback;
    private volatile Thread mPreviewThread;
    private volatile long mFrameIndex;
    private UVCControl mControl;

    public CameraHelper() {
        UsbCameraDevice.addHost(mHost);
    }

    /** A camera already plugged in is reported through onAttach, as the library's USB monitor does. */
    public void setStateCallback(StateCallback callback) {
        mCallback = callback;
        UsbCameraDevice device = UsbCameraDevice.current();
        if (callback != null && device != null) {
            UsbDevice usbDevice = device.getUsbDevice();
            post(cb -> cb.onAttach(usbDevice));
        }
    }

    public List<UsbDevice> getDeviceList() {
        UsbCameraDevice device = UsbCameraDevice.current();
        return device != null ? new ArrayList<>(Collections.singletonList(device.getUsbDevice())) : new ArrayList<>();
    }

    /**
     * Opens the device: onDeviceOpen when the app holds USB permission, onCancel when it does not
     * (no permission dialog exists here), onError for a device that is not the attached camera.
     */
    public synchronized void selectDevice(UsbDevice device) {
        if (mReleased) {
            return;
        }
        UsbCameraDevice camera = UsbCameraDevice.find(device);
        if (mDevice != null && mDevice != camera) {
            closeDevice();
        }
        if (camera == null) {
            String name = device != null ? device.getDeviceName() : null;
            post(cb -> cb.onError(device, new CameraException(CameraException.CAMERA_OPEN_ERROR_UNKNOWN,
                    "not an attached UVC camera: " + name)));
            return;
        }
        if (!camera.hasPermission()) {
            post(cb -> cb.onCancel(device));
            return;
        }
        boolean firstOpen = !mDeviceOpen && camera.countOpen();
        mUsbDevice = device;
        mDevice = camera;
        mDeviceOpen = true;
        post(cb -> cb.onDeviceOpen(device, firstOpen));
    }

    /**
     * The real (modified) library tunes its native USB transfer with these flags; the stand-in
     * camera has no transfer to tune.
     */
    public void setNativePreviewConfigFlags(int flags) {
    }

    /** Opens the camera at its default size (640x480 MJPEG @30); onError BUSY when it is in use. */
    public synchronized void openCamera() {
        UsbCameraDevice camera = mDevice;
        if (!mDeviceOpen || camera == null) {
            throw new IllegalStateException("no device opened");
        }
        if (mCameraOpen) {
            return;
        }
        UsbDevice device = mUsbDevice;
        if (!camera.claim(this)) {
            post(cb -> cb.onError(device, new CameraException(CameraException.CAMERA_OPEN_ERROR_BUSY,
                    "device busy: " + device.getDeviceName())));
            return;
        }
        mCameraOpen = true;
        mPreviewSize = new Size(UsbCameraDevice.TYPE_MJPEG, 640, 480, 30, Arrays.asList(30, 15));
        mControl = new UVCControl(camera);
        post(cb -> cb.onCameraOpen(device));
    }

    public synchronized void closeCamera() {
        if (!mCameraOpen) {
            return;
        }
        UsbDevice device = mUsbDevice;
        shutCamera();
        post(cb -> cb.onCameraClose(device));
    }

    /** Closes camera and device without callbacks and forgets the state callback. */
    public synchronized void release() {
        if (mReleased) {
            return;
        }
        if (mCameraOpen) {
            shutCamera();
        }
        mDeviceOpen = false;
        mDevice = null;
        mUsbDevice = null;
        mReleased = true;
        mCallback = null;
        UsbCameraDevice.removeHost(mHost);
    }

    /** One entry per type, size and frame rate; null while the camera is closed. */
    public List<Size> getSupportedSizeList() {
        UsbCameraDevice camera = mDevice;
        if (!mCameraOpen || camera == null) {
            return null;
        }
        List<Size> sizes = new ArrayList<>();
        for (int[] format : camera.getFormats()) {
            List<Integer> rates = new ArrayList<>();
            for (int i = 3; i < format.length; i++) {
                rates.add(format[i]);
            }
            for (int fps : rates) {
                sizes.add(new Size(format[0], format[1], format[2], fps, rates));
            }
        }
        return sizes;
    }

    public Size getPreviewSize() {
        return mCameraOpen ? mPreviewSize : null;
    }

    /** Takes only a listed type, size and frame rate; a running preview restarts at the new size. */
    public synchronized void setPreviewSize(Size size) {
        List<Size> supported = getSupportedSizeList();
        if (supported == null) {
            throw new IllegalStateException("camera not opened");
        }
        Size match = null;
        for (Size s : supported) {
            if (s.type == size.type && s.width == size.width && s.height == size.height && s.fps == size.fps) {
                match = s;
                break;
            }
        }
        if (match == null) {
            throw new IllegalArgumentException("unsupported size " + size);
        }
        mPreviewSize = match;
        if (mPreviewing) {
            stopPreviewThread();
            startPreviewThread();
        }
    }

    public synchronized void startPreview() {
        if (!mCameraOpen) {
            throw new IllegalStateException("camera not opened");
        }
        if (!mPreviewing) {
            mPreviewing = true;
            startPreviewThread();
        }
    }

    public synchronized void stopPreview() {
        if (mPreviewing) {
            mPreviewing = false;
            stopPreviewThread();
        }
    }

    /**
     * The surface is only stored, and isRecordable is ignored; the library renders the preview
     * into each added surface.
     */
    public void addSurface(Surface surface, boolean isRecordable) {
        mSurfaces.add(surface);
    }

    public void removeSurface(Surface surface) {
        mSurfaces.remove(surface);
    }

    /** The surfaces the app added, which a phone's library draws the picture into (read by tests). */
    public List<Surface> getSurfaces() {
        return Collections.unmodifiableList(mSurfaces);
    }

    /** Frames come as NV21 (pixel format 3), the only format the stand-in delivers. */
    public void setFrameCallback(IFrameCallback callback, int pixelFormat) {
        if (callback != null && pixelFormat != PIXEL_FORMAT_NV21) {
            throw new IllegalArgumentException("the stand-in camera delivers NV21 (3) only, not " + pixelFormat);
        }
        mFrameCallback = callback;
    }

    public UVCControl getUVCControl() {
        return mCameraOpen ? mControl : null;
    }

    /** Saves a JPEG still of the current picture at the preview size; the callback runs on the main thread. */
    public void takePicture(ImageCapture.OutputFileOptions options, ImageCapture.OnImageCaptureCallback callback) {
        UsbCameraDevice camera = mDevice;
        Size size = mPreviewSize;
        if (!mCameraOpen || camera == null || size == null) {
            mMainHandler.post(() -> callback.onError(ERROR_CAMERA_CLOSED, "camera not opened", null));
            return;
        }
        long index = mFrameIndex;
        Thread capture = new Thread(() -> {
            try {
                camera.captureJpeg(size.width, size.height, index, options.getFile());
                mMainHandler.post(() -> callback.onImageSaved(new ImageCapture.OutputFileResults()));
            } catch (Throwable e) {
                mMainHandler.post(() -> callback.onError(ERROR_FILE_IO, e.getMessage(), e));
            }
        }, "UVCCamera-capture");
        capture.setDaemon(true);
        capture.start();
    }

    private void post(Consumer<StateCallback> event) {
        mMainHandler.post(() -> {
            StateCallback callback = mCallback;
            if (!mReleased && callback != null) {
                event.accept(callback);
            }
        });
    }

    private void shutCamera() {
        mPreviewing = false;
        stopPreviewThread();
        mCameraOpen = false;
        mFrameCallback = null;
        mSurfaces.clear();
        mControl = null;
        UsbCameraDevice camera = mDevice;
        if (camera != null) {
            camera.unclaim(this);
        }
    }

    private void closeDevice() {
        UsbDevice device = mUsbDevice;
        if (mCameraOpen) {
            shutCamera();
            post(cb -> cb.onCameraClose(device));
        }
        if (mDeviceOpen) {
            mDeviceOpen = false;
            post(cb -> cb.onDeviceClose(device));
        }
        mDevice = null;
        mUsbDevice = null;
    }

    private void startPreviewThread() {
        UsbCameraDevice camera = mDevice;
        Size size = mPreviewSize;
        Thread thread = new Thread(() -> runPreview(camera, size.width, size.height, size.fps), "UVCCamera-preview");
        thread.setDaemon(true);
        mPreviewThread = thread;
        thread.start();
    }

    private void stopPreviewThread() {
        Thread thread = mPreviewThread;
        mPreviewThread = null;
        if (thread != null && thread != Thread.currentThread()) {
            thread.interrupt();
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Draws and hands over one frame per 1/fps s; frames are drawn only while a callback is set. */
    private void runPreview(UsbCameraDevice camera, int width, int height, int fps) {
        byte[] nv21 = new byte[width * height * 3 / 2];
        ByteBuffer frame = ByteBuffer.allocateDirect(nv21.length);
        long period = 1_000_000_000L / fps;
        long next = System.nanoTime();
        while (mPreviewThread == Thread.currentThread()) {
            IFrameCallback callback = mFrameCallback;
            if (callback != null) {
                camera.fillFrame(nv21, width, height, mFrameIndex);
                frame.clear();
                frame.put(nv21);
                frame.flip();
                try {
                    callback.onFrame(frame);
                } catch (Throwable t) {
                    Log.w(TAG, "frame callback failed", t);
                }
            }
            mFrameIndex++;
            next += period;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException e) {
                    return;
                }
            } else {
                next = System.nanoTime();
            }
        }
    }

    /** Plug and unplug events of the stand-in camera. */
    private final class DeviceHost implements UsbCameraDevice.Host {
        @Override
        public void onAttached(UsbCameraDevice device) {
            UsbDevice usbDevice = device.getUsbDevice();
            post(cb -> cb.onAttach(usbDevice));
        }

        @Override
        public void onDetached(UsbCameraDevice device) {
            synchronized (CameraHelper.this) {
                if (mDevice == device) {
                    closeDevice();
                }
            }
            UsbDevice usbDevice = device.getUsbDevice();
            post(cb -> cb.onDetach(usbDevice));
        }

        @Override
        public void drop() {
            synchronized (CameraHelper.this) {
                mReleased = true;
                mCallback = null;
                mPreviewing = false;
                stopPreviewThread();
            }
        }
    }
}

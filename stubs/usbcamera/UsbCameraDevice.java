// Stand-in for a USB (UVC) camera plugged into the phone, for runs under Robolectric where no USB
// hardware exists. attach(context) plugs it in: it appears in Android's UsbManager (Robolectric's
// ShadowUsbManager, with permission granted unless asked otherwise), the ATTACHED broadcast goes
// out, and the USB camera library stand-in (com.herohan.uvcapp.CameraHelper) can open it. It
// offers MJPEG and YUYV sizes and frame rates, and its picture is a moving test pattern
// (TestPattern) delivered as NV21 frames, optionally with a barcode held in front of it
// (showCode). detach() unplugs it; reset() drops it silently between tests.
package usbcamera;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

public final class UsbCameraDevice {
    public static final String DEVICE_NAME = "/dev/bus/usb/001/002";
    public static final int VENDOR_ID = 0x0C45;
    public static final int PRODUCT_ID = 0x6366;
    public static final String MANUFACTURER = "Stand-in";
    public static final String PRODUCT_NAME = "USB 2.0 Camera";
    public static final String SERIAL = "SN0001";
    /** Frame types as com.serenegiant.usb.Size.type reports them. */
    public static final int TYPE_YUYV = 0;
    public static final int TYPE_MJPEG = 1;

    /** Each row: type, width, height, then its frame rates (highest first). */
    private static final int[][] FORMATS = {
            {TYPE_MJPEG, 1920, 1080, 30, 25, 15},
            {TYPE_MJPEG, 1280, 720, 30, 25, 15},
            {TYPE_MJPEG, 640, 480, 30, 15},
            {TYPE_YUYV, 1280, 720, 10, 5},
            {TYPE_YUYV, 640, 480, 30, 15},
    };

    /** The side that talks to the camera: the library stand-in registers one per CameraHelper. */
    public interface Host {
        void onAttached(UsbCameraDevice device);

        void onDetached(UsbCameraDevice device);

        /** Stop streaming and forget everything, calling back nobody (end of a test). */
        void drop();
    }

    private static volatile UsbCameraDevice current;
    private static final CopyOnWriteArrayList<Host> HOSTS = new CopyOnWriteArrayList<>();

    private final Context context;
    private final UsbDevice usbDevice;
    private volatile boolean attached = true;
    private volatile boolean busy;
    private volatile boolean focusAuto = true;
    private Object owner;
    private int opens;
    private final AtomicLong frames = new AtomicLong();
    private volatile BarcodeFormat codeFormat;
    private volatile String codeText;
    private final Object codeLock = new Object();
    private String codeKey;
    private BitMatrix codeMatrix;

    private UsbCameraDevice(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.usbDevice = buildUsbDevice();
    }

    /** Plugs the camera in with USB permission already granted. */
    public static UsbCameraDevice attach(Context context) {
        return attach(context, true);
    }

    /**
     * Plugs the camera in: adds it to the UsbManager (with or without permission for this app),
     * tells every CameraHelper (onAttach) and sends ACTION_USB_DEVICE_ATTACHED. A camera left
     * attached by an earlier test is dropped first.
     */
    public static synchronized UsbCameraDevice attach(Context context, boolean permissionGranted) {
        if (current != null) {
            reset();
        }
        UsbCameraDevice device = new UsbCameraDevice(context);
        device.registerWithUsbManager(permissionGranted);
        current = device;
        for (Host host : HOSTS) {
            host.onAttached(device);
        }
        device.context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device.usbDevice));
        return device;
    }

    /** Drops the camera and every CameraHelper's stream without any callback or broadcast. */
    public static synchronized void reset() {
        for (Host host : HOSTS) {
            host.drop();
        }
        HOSTS.clear();
        UsbCameraDevice old = current;
        current = null;
        if (old != null) {
            old.attached = false;
        }
    }

    /** The attached camera, or null. */
    public static UsbCameraDevice current() {
        return current;
    }

    /** The attached stand-in camera behind this UsbDevice, or null. */
    public static UsbCameraDevice find(UsbDevice device) {
        UsbCameraDevice d = current;
        return d != null && device != null && d.usbDevice.getDeviceName().equals(device.getDeviceName()) ? d : null;
    }

    public static void addHost(Host host) {
        HOSTS.addIfAbsent(host);
    }

    public static void removeHost(Host host) {
        HOSTS.remove(host);
    }

    /**
     * Unplugs the camera: it leaves the UsbManager, ACTION_USB_DEVICE_DETACHED goes out and every
     * CameraHelper closes it (onCameraClose, onDeviceClose, onDetach).
     */
    public void detach() {
        synchronized (this) {
            if (!attached) {
                return;
            }
            attached = false;
        }
        synchronized (UsbCameraDevice.class) {
            if (current == this) {
                current = null;
            }
        }
        try {
            Object shadow = shadowOfUsbManager();
            shadow.getClass().getMethod("removeUsbDevice", UsbDevice.class).invoke(shadow, usbDevice);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("the stand-in USB camera needs Robolectric's ShadowUsbManager", e);
        }
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, usbDevice));
        // The library reacts to the system's broadcast, so its callbacks come after the app's own
        // receiver. No lock is held here: the hosts stop their preview threads and take their own
        // locks.
        for (Host host : HOSTS) {
            host.onDetached(this);
        }
    }

    /** Grants USB permission, as the user's "allow" in the system dialog would. */
    public void grantPermission() {
        registerWithUsbManager(true);
    }

    /** While busy, opening the camera fails with CameraException.CAMERA_OPEN_ERROR_BUSY. */
    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    public boolean isAttached() {
        return attached;
    }

    /** Frames drawn so far, over all streams. */
    public long getFramesDelivered() {
        return frames.get();
    }

    public boolean hasPermission() {
        Object service = context.getSystemService(Context.USB_SERVICE);
        return service instanceof UsbManager && ((UsbManager) service).hasPermission(usbDevice);
    }

    /** Opens the camera for one user; false while busy or open by another. */
    public synchronized boolean claim(Object user) {
        if (!attached || busy || (owner != null && owner != user)) {
            return false;
        }
        owner = user;
        return true;
    }

    public synchronized void unclaim(Object user) {
        if (owner == user) {
            owner = null;
        }
    }

    /** True the first time the device is opened after being plugged in. */
    public synchronized boolean countOpen() {
        return ++opens == 1;
    }

    /** Each row: type, width, height, then its frame rates (highest first). */
    public int[][] getFormats() {
        int[][] copy = new int[FORMATS.length][];
        for (int i = 0; i < FORMATS.length; i++) {
            copy[i] = FORMATS[i].clone();
        }
        return copy;
    }

    public void setFocusAuto(boolean enabled) {
        focusAuto = enabled;
    }

    public boolean getFocusAuto() {
        return focusAuto;
    }

    /**
     * Holds a barcode in front of the camera (e.g. CODE_128 or QR_CODE with an order number): it
     * shows black on white in the middle of every frame, over the pattern. A null text removes it;
     * a text the format cannot hold throws IllegalArgumentException here.
     */
    public void showCode(BarcodeFormat format, String text) {
        if (format != null && text != null) {
            codeMatrix(format, text, 640, 480);
        }
        codeFormat = format;
        codeText = text;
    }

    /** Draws frame number index of the picture into nv21 (w * h * 3 / 2 bytes). */
    public void fillFrame(byte[] nv21, int w, int h, long index) {
        TestPattern.fill(nv21, w, h, index);
        drawCode(nv21, w, h);
        frames.incrementAndGet();
    }

    private void drawCode(byte[] nv21, int w, int h) {
        BitMatrix matrix = codeMatrix(codeFormat, codeText, w, h);
        if (matrix == null) {
            return;
        }
        int cw = Math.min(w, matrix.getWidth()) & ~1;
        int ch = Math.min(h, matrix.getHeight()) & ~1;
        int left = ((w - cw) / 2) & ~1;
        int top = ((h - ch) / 2) & ~1;
        for (int y = 0; y < ch; y++) {
            int row = (top + y) * w + left;
            for (int x = 0; x < cw; x++) {
                nv21[row + x] = (byte) (matrix.get(x, y) ? 16 : 235);
            }
        }
        int ySize = w * h;
        for (int y = top / 2; y < (top + ch) / 2; y++) {
            Arrays.fill(nv21, ySize + y * w + left, ySize + y * w + left + cw, (byte) 128);
        }
    }

    /**
     * The code scaled for a w x h frame, centred like a label held up to the app's square scan
     * frame (1D: 2/3 of the short side wide, 1/4 of the height; 2D: half the short side).
     */
    private BitMatrix codeMatrix(BarcodeFormat format, String text, int w, int h) {
        if (format == null || text == null) {
            return null;
        }
        String key = format + "|" + text + "|" + w + "x" + h;
        synchronized (codeLock) {
            if (key.equals(codeKey)) {
                return codeMatrix;
            }
            boolean twoD = format == BarcodeFormat.QR_CODE || format == BarcodeFormat.DATA_MATRIX
                    || format == BarcodeFormat.AZTEC || format == BarcodeFormat.PDF_417;
            int cw = twoD ? Math.min(w, h) / 2 : Math.min(w, h) * 2 / 3;
            int ch = twoD ? cw : h / 4;
            try {
                codeMatrix = new MultiFormatWriter().encode(text, format, cw, ch,
                        Collections.singletonMap(EncodeHintType.MARGIN, 4));
            } catch (WriterException | IllegalArgumentException e) {
                throw new IllegalArgumentException("cannot draw " + format + " " + text, e);
            }
            codeKey = key;
            return codeMatrix;
        }
    }

    /** Takes a still of the picture at w x h as a JPEG file. */
    public void captureJpeg(int w, int h, long index, File out) throws IOException {
        byte[] nv21 = new byte[w * h * 3 / 2];
        TestPattern.fill(nv21, w, h, index);
        drawCode(nv21, w, h);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int ySize = w * h;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = (nv21[y * w + x] & 0xff) - 16;
                int uv = ySize + (y / 2) * w + (x & ~1);
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                int r = clamp((298 * c + 409 * v + 128) >> 8);
                int g = clamp((298 * c - 100 * u - 208 * v + 128) >> 8);
                int b = clamp((298 * c + 516 * u + 128) >> 8);
                image.setRGB(x, y, (r << 16) | (g << 8) | b);
            }
        }
        if (!ImageIO.write(image, "jpg", out)) {
            throw new IOException("no JPEG writer");
        }
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : Math.min(255, value);
    }

    private void registerWithUsbManager(boolean permissionGranted) {
        try {
            Object shadow = shadowOfUsbManager();
            shadow.getClass().getMethod("addOrUpdateUsbDevice", UsbDevice.class, boolean.class)
                    .invoke(shadow, usbDevice, permissionGranted);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("the stand-in USB camera needs Robolectric's ShadowUsbManager", e);
        }
    }

    private Object shadowOfUsbManager() throws ReflectiveOperationException {
        Object manager = context.getSystemService(Context.USB_SERVICE);
        return Class.forName("org.robolectric.shadow.api.Shadow")
                .getMethod("extract", Object.class).invoke(null, manager);
    }

    /** A UVC camera as Android describes it: one video control and one video streaming interface. */
    private static UsbDevice buildUsbDevice() {
        UsbInterface control = new UsbInterface(0, 0, "Video Control", UsbConstants.USB_CLASS_VIDEO, 1, 0);
        control.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 6)});
        UsbInterface streamingIdle = new UsbInterface(1, 0, "Video Streaming", UsbConstants.USB_CLASS_VIDEO, 2, 0);
        streamingIdle.setEndpoints(new Parcelable[0]);
        UsbInterface streaming = new UsbInterface(1, 1, "Video Streaming", UsbConstants.USB_CLASS_VIDEO, 2, 0);
        streaming.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_ISOC, 3072, 1)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 250);
        configuration.setInterfaces(new Parcelable[]{control, streamingIdle, streaming});
        IUsbSerialReader serialReader = new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return SERIAL;
            }
        };
        // Class 0xEF/2/1: a composite device with interface association, as UVC cameras report.
        return new UsbDevice.Builder(DEVICE_NAME, VENDOR_ID, PRODUCT_ID, 0xEF, 2, 1, MANUFACTURER,
                PRODUCT_NAME, "1.00", new UsbConfiguration[]{configuration}, SERIAL,
                false, false, false, false, true).build(serialReader);
    }
}

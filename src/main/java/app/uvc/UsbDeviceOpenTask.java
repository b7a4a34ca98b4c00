/*
 * Job that reports the outcome of opening a USB camera to the engine's frame listener, whose
 * target is cast to UsbCameraFragment. The first constructor sets kind 0 and carries the
 * UsbDevice. For that kind, call logs a descriptor dump (IDs, class, strings, interfaces and
 * endpoints) when the device identity differs from the fragment's cameraStatus, then re-arms the
 * fragment's hide-controls timer while USB is connecting. The second constructor sets kind 1 and
 * carries a CameraException, which call forwards to onUsbError. Both paths return
 * SuccessResult.value and do nothing when no listener is set.
 */
package app.uvc;

import app.camera.TaggedHandler;

import app.crash.Logger;

import app.galneto.UsbCameraFragment;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.herohan.uvcapp.CameraException;

import java.util.Arrays;
import java.util.Objects;

import result.ErrorResult;
import result.SuccessResult;

import task.Job;

import text.StringUtils;

public final class UsbDeviceOpenTask implements Job {
    public final UvcEngine owner;
    public final int kind;
    /**
     * Holds a UsbDevice for kind 0 and a CameraException for kind 1; call casts it according to
     * kind.
     */
    public final Object payload;
    /**
     * Passed unchanged into the open log line and into onUsbError.
     */
    public final boolean firstTime;

    public UsbDeviceOpenTask(UvcEngine owner, UsbDevice device, boolean first) {
        this.kind = 0;
        this.owner = owner;
        this.payload = device;
        this.firstTime = first;
    }

    @Override
    public final Object call() {
        switch (this.kind) {
            case 0: {
                UsbDevice device = (UsbDevice) this.payload;
                boolean first = this.firstTime;
                TaggedHandler host = this.owner.frameListener;
                // With no listener, neither the log nor the timer reset happens.
                if (host == null) return SuccessResult.value;
                Logger.d("CAM", "UsbCameraFragment.onDeviceOpen", "USB 已授权连接 device=" + device.getDeviceName() + " first=" + first);
                UsbCameraFragment fragment = (UsbCameraFragment) host.target;
                try {
                    int vid = device.getVendorId();
                    int pid = device.getProductId();
                    Object productNameResult;
                    // Each optional string getter is wrapped so that any Throwable becomes an
                    // ErrorResult, which the following line turns into null.
                    try {
                        productNameResult = device.getProductName();
                    } catch (Throwable t) {
                        productNameResult = new ErrorResult(t);
                    }
                    String prod = (String) (productNameResult instanceof ErrorResult ? null : productNameResult);
                    // For example, VID 1 and PID 2 with no readable product name give "1:2:".
                    // cameraStatus is set to this key, so reopening the same device skips the
                    // dump.
                    String fullKey = vid + ":" + pid + ":" + (prod == null ? "" : prod);
                    // Device details are only logged when the device identity changes.
                    if (!Objects.equals(fullKey, fragment.cameraStatus)) {
                        fragment.cameraStatus = fullKey;
                        StringBuilder sb = new StringBuilder();
                        sb.append("name=" + device.getDeviceName());
                        sb.append(" id=" + device.getDeviceId());
                        // "%04X" pads to four upper-case hex digits; vendor ID 255 prints as
                        // "VID=0x00FF(255)".
                        sb.append(" VID=0x" + String.format("%04X", Arrays.copyOf(new Object[]{Integer.valueOf(device.getVendorId())}, 1)) + "(" + device.getVendorId() + ")");
                        sb.append(" PID=0x" + String.format("%04X", Arrays.copyOf(new Object[]{Integer.valueOf(device.getProductId())}, 1)) + "(" + device.getProductId() + ")");
                        sb.append(" class=" + device.getDeviceClass() + " subClass=" + device.getDeviceSubclass() + " proto=" + device.getDeviceProtocol());
                        Object productResult;
                        try {
                            productResult = device.getProductName();
                        } catch (Throwable t) {
                            productResult = new ErrorResult(t);
                        }
                        String productName = (String) (productResult instanceof ErrorResult ? null : productResult);
                        if (productName != null) {
                            // Blank strings are dropped like failed reads, so the product field
                            // appears only when it has visible text.
                            if (StringUtils.isBlank(productName)) {
                                productName = null;
                            }
                            if (productName != null) {
                                sb.append(" product='" + productName + "'");
                            }
                        }
                        Object manufacturerResult;
                        try {
                            manufacturerResult = device.getManufacturerName();
                        } catch (Throwable t) {
                            manufacturerResult = new ErrorResult(t);
                        }
                        String manufacturer = (String) (manufacturerResult instanceof ErrorResult ? null : manufacturerResult);
                        if (manufacturer != null) {
                            if (StringUtils.isBlank(manufacturer)) {
                                manufacturer = null;
                            }
                            if (manufacturer != null) {
                                sb.append(" manufacturer='" + manufacturer + "'");
                            }
                        }
                        Object versionResult;
                        try {
                            // getVersion is looked up reflectively
                            Object version = UsbDevice.class.getMethod("getVersion", new Class[0]).invoke(device);
                            versionResult = version != null ? version.toString() : null;
                        } catch (Throwable t) {
                            versionResult = new ErrorResult(t);
                        }
                        String usbVersion = (String) (versionResult instanceof ErrorResult ? null : versionResult);
                        if (usbVersion != null) {
                            if (StringUtils.isBlank(usbVersion)) {
                                usbVersion = null;
                            }
                            if (usbVersion != null) {
                                sb.append(" usbVersion='" + usbVersion + "'");
                            }
                        }
                        sb.append(" configs=" + device.getConfigurationCount() + " ifaces=" + device.getInterfaceCount());
                        int n = device.getInterfaceCount();
                        for (int i = 0; i < n; i++) {
                            UsbInterface iface = device.getInterface(i);
                            sb.append(" | iface#" + iface.getId() + " cls=" + iface.getInterfaceClass() + " sub=" + iface.getInterfaceSubclass() + " proto=" + iface.getInterfaceProtocol() + " eps=" + iface.getEndpointCount());
                            int epCount = iface.getEndpointCount();
                            for (int j = 0; j < epCount; j++) {
                                UsbEndpoint ep = iface.getEndpoint(j);
                                // 128 is the USB IN direction bit (0x80); any other value is shown
                                // as OUT.
                                String direction = ep.getDirection() == 128 ? "IN" : "OUT";
                                int iType = ep.getType();
                                // Maps the endpoint transfer type: 1 isochronous, 2 bulk, 3
                                // interrupt, and every other value is shown as control.
                                String typ = iType != 1 ? iType != 2 ? iType != 3 ? "CTRL" : "INT" : "BULK" : "ISOC";
                                // Endpoint addresses print as two hex digits, so address 129
                                // appears as "ep0x81".
                                sb.append(" [ep0x" + String.format("%02X", Arrays.copyOf(new Object[]{Integer.valueOf(ep.getAddress())}, 1)) + " " + direction + "/" + typ + " maxPkt=" + ep.getMaxPacketSize() + "]");
                            }
                        }
                        String str = sb.toString();
                        // The dump grows with each interface and endpoint, so it goes through
                        // StringUtils.truncate with 4000 before logging.
                        String ext = StringUtils.truncate(4000, str);
                        Logger.d("USBDEV", "UsbCameraFragment.usbDeviceInfo", ext);
                    }
                } catch (Exception hdre) {
                    // Any Exception while reading descriptors is logged here and does not stop the
                    // timer reset below.
                    Logger.d("USBDEV", "UsbCameraFragment.usbDeviceInfo", "读取 USB 设备信息失败: " + hdre.getMessage());
                }

                // While USB connects, each open restarts the hide timer. Removing it first leaves only
                // one hide pending, 6 s after the latest open.
                if (((UsbCameraFragment) host.target).usbConnecting) {
                    UsbCameraFragment fragment2 = (UsbCameraFragment) host.target;
                    // Without a live binding, the timer is neither removed nor reposted.
                    if (fragment2.binding != null) {
                        fragment2.mainHandler.removeCallbacks(fragment2.hideControlsTask);
                        fragment2 = (UsbCameraFragment) host.target;
                        fragment2.mainHandler.postDelayed(fragment2.hideControlsTask, 6000L);
                    }
                }
                return SuccessResult.value;
            }
            // Reached for kind 1 and any other kind value; the payload cast assumes the error
            // constructor built this task.
            default: {
                TaggedHandler host = this.owner.frameListener;
                if (host != null) {
                    CameraException error = (CameraException) this.payload;
                    // The exception's code and message are passed separately, together with the
                    // first-open flag.
                    host.onUsbError(error.getCode(), error.getMessage(), this.firstTime);
                }
                return SuccessResult.value;
            }
        }
    }

    /**
     * Builds the error-path task; the device argument is accepted but not stored.
     */
    public UsbDeviceOpenTask(UvcEngine owner, UsbDevice device, CameraException e, boolean first) {
        this.kind = 1;
        this.owner = owner;
        this.payload = e;
        this.firstTime = first;
    }
}

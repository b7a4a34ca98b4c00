/*
 * libusbreset: the native half of com.miriza.sellerhelper.camera.usb.UsbSoftReset.
 * nativeUsbReset(fd) resets the USB device behind fd (UsbDeviceConnection.getFileDescriptor())
 * with the USBDEVFS_RESET ioctl; it returns 0 on success or -errno on failure.
 */
#include <jni.h>
#include <errno.h>
#include <sys/ioctl.h>
#include <linux/usbdevice_fs.h>

JNIEXPORT jint JNICALL
Java_com_miriza_sellerhelper_camera_usb_UsbSoftReset_nativeUsbReset(JNIEnv *env, jclass clazz, jint fd) {
    (void) env;
    (void) clazz;
    if (ioctl(fd, USBDEVFS_RESET, 0) < 0) {
        return -errno;
    }
    return 0;
}

// Stand-in for com.herohan.uvcapp.ICameraHelper of the USB camera library (UVCAndroid), not
// served here; the app uses only its StateCallback.
package com.herohan.uvcapp;

import android.hardware.usb.UsbDevice;

public interface ICameraHelper {

    /** Device and camera events; CameraHelper calls them on the main thread. */
    interface StateCallback {
        void onAttach(UsbDevice device);

        void onDeviceOpen(UsbDevice device, boolean isFirstOpen);

        void onCameraOpen(UsbDevice device);

        void onCameraClose(UsbDevice device);

        void onDeviceClose(UsbDevice device);

        void onDetach(UsbDevice device);

        void onCancel(UsbDevice device);

        void onError(UsbDevice device, CameraException e);
    }
}

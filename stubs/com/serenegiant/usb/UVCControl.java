// Stand-in for com.serenegiant.usb.UVCControl of the USB camera library (UVCAndroid), not served
// here: the camera's UVC controls, of which the app uses auto focus. The stand-in camera
// (usbcamera.UsbCameraDevice) supports auto focus and keeps its state.
package com.serenegiant.usb;

import usbcamera.UsbCameraDevice;

public class UVCControl {
    private final UsbCameraDevice mDevice;

    public UVCControl(UsbCameraDevice device) {
        mDevice = device;
    }

    public boolean isFocusAutoEnable() {
        return true;
    }

    public void setFocusAuto(boolean enabled) {
        mDevice.setFocusAuto(enabled);
    }

    public boolean getFocusAuto() {
        return mDevice.getFocusAuto();
    }
}

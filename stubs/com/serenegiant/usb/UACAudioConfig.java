// Stand-in for com.serenegiant.usb.UACAudioConfig of the USB camera library (UVCAndroid), not
// served here: a native audio configuration handle, built only by the tree's UACStreamConfig.
package com.serenegiant.usb;

public class UACAudioConfig {
    protected long mNativePtr;
    protected long mStreamIfPtr;

    public UACAudioConfig(long nativePtr, long streamIfPtr) {
        mNativePtr = nativePtr;
        mStreamIfPtr = streamIfPtr;
    }
}

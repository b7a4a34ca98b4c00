// Stand-in for com.herohan.uvcapp.CameraException of the USB camera library (UVCAndroid), not
// served here: an open error of a USB camera, with a code.
package com.herohan.uvcapp;

public class CameraException extends Exception {
    public static final int CAMERA_OPEN_ERROR_UNKNOWN = 1;
    public static final int CAMERA_OPEN_ERROR_BUSY = 2;

    private final int mCode;

    public CameraException(int code, String message) {
        super(message);
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}

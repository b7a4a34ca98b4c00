// Stand-in for com.serenegiant.usb.Size of the USB camera library (UVCAndroid), not served here:
// one frame size the camera offers, with its frame type (0 YUYV, 1 MJPEG) and one frame rate.
package com.serenegiant.usb;

import java.util.Collections;
import java.util.List;

public class Size {
    public int type;
    public int width;
    public int height;
    public int fps;
    /** All frame rates offered for this type and size. */
    public List<Integer> fpsList;

    public Size(int type, int width, int height, int fps, List<Integer> fpsList) {
        this.type = type;
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.fpsList = fpsList != null ? fpsList : Collections.singletonList(fps);
    }

    @Override
    public String toString() {
        return "Size(" + width + "x" + height + "@" + fps + ",type:" + type + ")";
    }
}

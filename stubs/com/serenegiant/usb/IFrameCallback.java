// Stand-in for com.serenegiant.usb.IFrameCallback of the USB camera library (UVCAndroid), not
// served here: receives each preview frame on the library's preview thread.
package com.serenegiant.usb;

import java.nio.ByteBuffer;

public interface IFrameCallback {
    /**
     * The buffer is direct and reused: it holds one frame (position 0, limit = frame size) and is
     * valid only during the call.
     */
    void onFrame(ByteBuffer frame);
}

// Stand-in for com.serenegiant.utils.UVCUtils of the USB camera library (UVCAndroid), not served
// here. The real init loads the native libraries; the stand-in camera needs none, so it only
// checks its argument.
package com.serenegiant.utils;

import android.content.Context;

import java.util.Objects;

public final class UVCUtils {
    private UVCUtils() {
    }

    public static void init(Context context) {
        Objects.requireNonNull(context, "context");
    }
}

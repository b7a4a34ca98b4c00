// Stand-in for com.serenegiant.widget.IAspectRatioView of the USB camera library (UVCAndroid),
// not served here: a view that keeps a requested width/height ratio.
package com.serenegiant.widget;

public interface IAspectRatioView {
    void setAspectRatio(double aspectRatio);

    void setAspectRatio(int width, int height);

    double getAspectRatio();
}

// Stand-in for HMS Scan Kit's com.huawei.hms.ml.scan.HmsScanFrame: the YUV frame handed to
// ScanUtil.decode.
package com.huawei.hms.ml.scan;

import android.graphics.YuvImage;

public class HmsScanFrame {

    private final YuvImage yuvImage;

    public HmsScanFrame(YuvImage yuvImage) {
        this.yuvImage = yuvImage;
    }

    public YuvImage getYuvImage() { return yuvImage; }
}

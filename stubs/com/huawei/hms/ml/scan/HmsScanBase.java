// Stand-in for HMS Scan Kit's com.huawei.hms.ml.scan.HmsScanBase (Scan Kit is not served): the scan
// type flags. Values as published by Scan Kit, written from its documentation, not checked here.
package com.huawei.hms.ml.scan;

public class HmsScanBase {

    public static final int FORMAT_UNKNOWN = -1;
    public static final int QRCODE_SCAN_TYPE = 1;
    public static final int CODE128_SCAN_TYPE = 64;
}

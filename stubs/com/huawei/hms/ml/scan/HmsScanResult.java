// Stand-in for HMS Scan Kit's com.huawei.hms.ml.scan.HmsScanResult: what ScanUtil.decode returns.
package com.huawei.hms.ml.scan;

public class HmsScanResult {

    private final HmsScan[] hmsScans;

    public HmsScanResult(HmsScan[] hmsScans) {
        this.hmsScans = hmsScans;
    }

    public HmsScan[] getHmsScans() { return hmsScans; }
}

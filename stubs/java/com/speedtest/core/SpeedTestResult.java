// Stands in for the speed test library's result (com.speedtest.core.SpeedTestResult): the measured
// download and upload rates in bytes per second (zero until measured).
package com.speedtest.core;

import java.math.BigDecimal;

public class SpeedTestResult {

    private final BigDecimal downloadRate;
    private final BigDecimal uploadRate;

    SpeedTestResult(BigDecimal downloadRate, BigDecimal uploadRate) {
        this.downloadRate = downloadRate;
        this.uploadRate = uploadRate;
    }

    public BigDecimal getDownloadRate() {
        return downloadRate;
    }

    public BigDecimal getUploadRate() {
        return uploadRate;
    }
}

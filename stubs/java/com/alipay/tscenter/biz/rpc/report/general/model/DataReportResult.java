package com.alipay.tscenter.biz.rpc.report.general.model;

/**
 * Stand-in for the payment provider's static-data report result model (that SDK is not part of
 * this build).
 */
public class DataReportResult {
    public boolean success;
    public String resultCode;
}

package com.alipay.tscenter.biz.rpc.report.general.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the payment provider's static-data report request model (that SDK is not part of
 * this build): the business type and its key/value data.
 */
public class DataReportRequest {
    public String bizType;
    public Map<String, String> bizData = new HashMap<>();
}

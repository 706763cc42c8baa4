/*
 * Declares a reporting contract: submit a data report request for a result, and judge whether a
 * returned result string counts as accepted.
 */
package cn.m4399.operate;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;

import org.json.JSONException;

public interface DataReporter {

    DataReportResult reportData(DataReportRequest request) throws InterruptedException;

    boolean isAccepted(String result) throws JSONException;

}

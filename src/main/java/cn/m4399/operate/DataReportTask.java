/*
 * Sends one report request through the owner's rpcClient and stores the outcome in the shared
 * static StaticDataReporter.lastResult. Any Throwable becomes an unsuccessful result whose
 * resultCode carries the error description, so lastResult is set either way.
 */
package cn.m4399.operate;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;

final class DataReportTask implements Runnable {
  final StaticDataReporter owner;
  final DataReportRequest request;

  DataReportTask(StaticDataReporter reporter, DataReportRequest request) {
    this.owner = reporter;
    this.request = request;
  }

  @Override
  public final void run() {
    try {
      StaticDataReporter.lastResult = owner.rpcClient.send(request);
    } catch (Throwable e) {
      StaticDataReporter.lastResult = new DataReportResult();
      StaticDataReporter.lastResult.success = false;
      StaticDataReporter.lastResult.resultCode =
          "static data rpc upload error, " + CommonUtils.describeError(e);
      CommonUtils.describeError(e);
    }
  }
}

/*
 * reportData runs a DataReportTask on a new thread, blocks in join until it ends, then returns the
 * static lastResult. RpcClient posts bizType and bizData as params and builds a DataReportResult
 * from the JSON reply.
 */
package cn.m4399.operate;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import cn.m4399.operate.support.network.ApiResponse;
import cn.m4399.operate.support.network.HttpClient;

/**
 * Sends static device data to the payment provider's report RPC on a worker thread
 * ({@link DataReportTask}) and waits for its result.
 */
public final class StaticDataReporter implements DataReporter {
    static final String URL = "https://tscenter.pay.example/report/static";
    /**
     * Static, so the value lasts across calls and instances until it is replaced.
     */
    static DataReportResult lastResult;
    final RpcClient rpcClient = new RpcClient();

    @Override
    public DataReportResult reportData(DataReportRequest request) throws InterruptedException {
        Thread worker = new Thread(new DataReportTask(this, request));
        worker.start();
        // join blocks the calling thread until the worker ends, and throws InterruptedException if
        // the caller is interrupted first.
        worker.join();
        return lastResult;
    }

    /**
     * @param result the RPC's answer, a JSON object with a boolean "success"
     */
    @Override
    public boolean isAccepted(String result) throws JSONException {
        // getBoolean throws JSONException when success is missing or cannot be read as a boolean.
        return new JSONObject(result).getBoolean("success");
    }

    final class RpcClient {
        DataReportResult send(DataReportRequest request) throws Exception {
            Map<String, String> params = new HashMap<>();
            params.put("bizType", request.bizType);
            params.put("bizData", new JSONObject(request.bizData).toString());
            ApiResponse response = HttpClient.create().url(URL).params(params).execute();
            // Any nonzero response code becomes an IOException, so no result is built.
            if (response.code() != 0) {
                throw new IOException("report rpc failed, " + response.code());
            }
            DataReportResult result = new DataReportResult();
            result.success = isAccepted(response.text());
            // The reply text is parsed again here, and a missing resultCode becomes an empty
            // string.
            result.resultCode = new JSONObject(response.text()).optString("resultCode");
            return result;
        }
    }
}

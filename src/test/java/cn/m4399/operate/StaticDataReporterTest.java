/*
 * Checks that the static data reporter sends a request to the stub server's RPC and turns the
 * answer into a result. A request that the server rejects, or a call that cannot connect, gives a
 * failed result that carries the reason.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StaticDataReporterTest {

    @After
    public void tearDown() {
        // Every test starts the stub server, so every test stops it here, including the one whose
        // call fails.
        StubServer.stop();
    }

    @Test
    public void reportReachesTheRpcAndCarriesItsAnswer() throws Exception {
        StubServer server = StubServer.start();
        DataReporter reporter = new StaticDataReporter();
        DataReportRequest request = new DataReportRequest();
        request.bizType = "device";
        request.bizData.put("os", "android");
        DataReportResult result = reporter.reportData(request);
        assertTrue(result.success);
        assertEquals("REPORTED", result.resultCode);
        // The stub stores each report under "datareport." plus the biz type, with the biz data as
        // JSON.
        assertEquals("{\"os\":\"android\"}", server.state.get("datareport.device"));

        // The same request with an empty biz type is refused by the server, and the refusal code
        // ends up in the result.
        request.bizType = "";
        result = reporter.reportData(request);
        assertFalse(result.success);
        assertEquals("INVALID_REQUEST", result.resultCode);
    }

    @Test
    public void failedCallGivesAFailedResultWithTheError() throws Exception {
        StubServer.start();
        // Sets the address the reporter uses to port 1 on loopback. The connection then fails, and
        // the error text is added after the fixed prefix.
        System.setProperty(StubServer.PROPERTY, "http://127.0.0.1:1");
        DataReportResult result = new StaticDataReporter().reportData(new DataReportRequest());
        assertFalse(result.success);
        assertTrue(result.resultCode.startsWith("static data rpc upload error, "));
    }
}

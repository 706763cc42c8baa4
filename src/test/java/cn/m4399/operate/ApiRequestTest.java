package cn.m4399.operate;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {

    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void requestsSendTheirActionAndVersion() throws Exception {
        StubServer.start();
        JSONObject config = new SdkConfigFetcher().request();
        assertEquals("sdkConfig/obtain/5.0.0", config.getString("type") + "/" + config.getString("method") + "/" + config.getString("api_version"));
        JSONObject cashier = new CashierRequest().request();
        assertEquals("cashier/main/" + SdkSettings.PAY_VERSION, cashier.getString("type") + "/" + cashier.getString("method") + "/" + cashier.getString("api_version"));
    }

    @Test(expected = IOException.class)
    public void refusedRequestThrows() throws Exception {
        StubServer.start();
        new ApiRequest() {
            @Override
            protected JSONObject buildBody() {
                return new JSONObject();
            }
        }.request();
    }
}

/*
 * Checks that OpenApiRequester.create builds an implementation of an interface whose methods carry
 * an Action annotation. Each call becomes an open API request to StubServer, and successive
 * collectErrorLog calls return successive answers. An action the server does not know surfaces as
 * an UndeclaredThrowableException wrapping an IOException, because call declares no checked
 * exception.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class OpenApiRequesterTest {

    interface Unknown {
        @Action("x.unknown")
        String call();
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void apiMethodCallsItsOpenApiMethod() throws Exception {
        StubServer.start();
        OpenApiRequester requester = new OpenApiRequester(RuntimeEnvironment.getApplication());
        ErrorLogApi api = requester.create(ErrorLogApi.class);
        assertEquals("1", api.collectErrorLog());
        assertEquals("2", api.collectErrorLog());
        try {
            requester.create(Unknown.class).call();
            fail();
        } catch (UndeclaredThrowableException e) {
            assertEquals(IOException.class, e.getCause().getClass());
            assertEquals("open api failed, unknown method x.unknown", e.getCause().getMessage());
        }
    }
}

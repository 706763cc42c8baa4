/*
 * Checks the interceptor that can move a request onto a cellular network before passing it on. The
 * next step records the network it was given, or "direct" when there is none, then delivers code
 * 103000. Everything reported goes into one bounded queue that the test reads in order. That shows
 * the path taken, the result code, and whether the next step ran more than once.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetwork;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WifiChangeInterceptorTest {
    /**
     * Holds up to four items: the codes from deliver, the responses from deliverError, and the
     * network or "direct" from the next step.
     */
    private final BlockingQueue<Object> out = new ArrayBlockingQueue<>(4);
    private final Callback callback = new Callback() {
        @Override
        public void deliver(AuthResult result) {
            out.add(result.code());
        }

        @Override
        public void deliverError(HttpResponse response) {
            out.add(response);
        }
    };

    @Test
    public void switchesToCellularBeforeTheNextStep() throws Exception {
        WifiChangeInterceptor interceptor = new WifiChangeInterceptor();
        interceptor.setNext(new ResultCallback2() {
            @Override
            public void onResult(AuthRequest request, Callback cb, AuthSession session) {
                out.add(request.getNetwork() == null ? "direct" : request.getNetwork());
                cb.deliver(AuthResult.fromCode(103000));
            }
        });
        // A request that does not ask for a network switch is passed straight on with no network
        // attached.
        interceptor.onResult(new AuthRequest(false), callback, new AuthSession());
        assertEquals("direct", out.poll());
        assertEquals(103000, out.poll());

        // no context known yet: no network can be requested
        interceptor.onResult(new AuthRequest(true), callback, new AuthSession());
        // With nothing that can ask for a network, the request ends with 102508 and the next step
        // never runs.
        assertEquals(102508, out.poll(5, TimeUnit.SECONDS));

        Context ctx = RuntimeEnvironment.getApplication();
        // Creating the switcher with the application context lets the interceptor request a
        // network for later requests.
        NetworkSwitcher.getInstance(ctx);
        interceptor.onResult(new AuthRequest(true), callback, new AuthSession());
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network cellular = ShadowNetwork.newInstance(7);
        // Each callback registered for the request is told twice that the same network is
        // available, to check that a repeated callback does not run the next step a second time.
        for (ConnectivityManager.NetworkCallback cb : Shadows.shadowOf(cm).getNetworkCallbacks()) {
            cb.onAvailable(cellular);
            cb.onAvailable(cellular);
        }
        assertSame(cellular, out.poll(5, TimeUnit.SECONDS));
        assertEquals(103000, out.poll(5, TimeUnit.SECONDS));
        // Nothing more may arrive after the single pass. An empty poll after 200 ms shows that the
        // duplicate availability was ignored.
        assertEquals(null, out.poll(200, TimeUnit.MILLISECONDS));
    }
}

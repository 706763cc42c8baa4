/*
 * Acts as one link in a chain of result handlers. A request that needs a network switch first gets
 * a network through NetworkSwitcher, then goes on to the next link with that network set on the
 * request. Other requests go on at once. Below API 21, or when the task receives a null network,
 * the caller's callback gets the result for code 102508 and the chain stops there.
 */
package cn.m4399.operate;

import android.content.Context;
import android.net.Network;
import android.os.Build;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 网络切换拦截器
 */
public class WifiChangeInterceptor implements ResultCallback2 {
    // 链中下一个拦截器
    private ResultCallback2 next;

    @Override
    public void onResult(AuthRequest request, Callback callback, AuthSession session) {
        // 不需要切流量则直接放行
        if (!request.needsNetworkSwitch()) {
            proceedWithoutWifiSwitch(request, callback, session);
            return;
        }

        NetworkSwitcher alNetwork = NetworkSwitcher.getInstance((Context) null);
        if (Build.VERSION.SDK_INT >= 21) {
            // The listener captures the request and callback so the chain can resume from a
            // background task once a network appears.
            alNetwork.requestNetwork(new WifiNetworkCallback(this, session, request, callback));
        } else {
            CmccLog.error("WifiChangeInterceptor", "低版本不在支持wifi切换");
            callback.deliver(AuthResult.fromCode(102508));
        }
    }

    public void proceedWithoutWifiSwitch(AuthRequest request, Callback callback, AuthSession session) {
        // With no next link set, nothing is called and the callback never receives a result.
        if (next != null) {
            // The wrapper forwards both deliverError and deliver unchanged to the original
            // callback.
            next.onResult(request, new Callback() {
                @Override
                public void deliverError(HttpResponse response) {
                    callback.deliverError(response);
                }

                @Override
                public void deliver(AuthResult result) {
                    callback.deliver(result);
                }
            }, session);
        }
    }

    public void setNext(ResultCallback2 next) {
        this.next = next;
    }

    class WifiNetworkCallback implements NetworkSwitcher.Listener {
        /**
         * Guards against repeated onAvailable calls, because getAndSet lets only the first one
         * submit a task.
         */
        private final AtomicBoolean bound;

        final WifiChangeInterceptor interceptor;
        final AuthSession session;
        final AuthRequest request;
        final Callback callback;

        WifiNetworkCallback(WifiChangeInterceptor interceptor, AuthSession session, AuthRequest request, Callback callback) {
            this.interceptor = interceptor;
            this.session = session;
            this.request = request;
            this.callback = callback;
            bound = new AtomicBoolean(false);
        }

        @Override
        public void onAvailable(Network network) {
            // 只生效一次
            if (!bound.getAndSet(true)) {
                // Work is handed to TaskExecutor with a null context; the task reads the request,
                // callback and session through its owner.
                TaskExecutor.submit(new WifiAvailableTask(this, null, session, network));
            }
        }

        class WifiAvailableTask extends TaskExecutor.Task {
            final WifiNetworkCallback owner;
            final Network network;

            WifiAvailableTask(WifiNetworkCallback owner, Context context, AuthSession session, Network network) {
                super(context, session);
                this.owner = owner;
                this.network = network;
            }

            @Override
            protected void run() {
                if (network != null) {
                    CmccLog.debug("WifiChangeInterceptor", "onAvailable");
                    // The network is stored on the request before the chain continues, so later
                    // links see it.
                    owner.request.setNetwork(network);
                    owner.interceptor.proceedWithoutWifiSwitch(owner.request, owner.callback, owner.session);
                } else {
                    AuthResult res = AuthResult.fromCode(102508);
                    owner.callback.deliver(res);
                }
            }
        }
    }
}

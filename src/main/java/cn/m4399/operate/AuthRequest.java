/*
 * Whether to switch networks is fixed at construction. The network starts as null and stays null
 * until setNetwork is called, so readers must handle null.
 */
package cn.m4399.operate;

import android.net.Network;

/**
 * A request going down an auth chain ({@link ResultCallback2}); when it must go over cellular data,
 * {@link WifiChangeInterceptor} sets the network to use.
 */
public class AuthRequest {
    private final boolean switchNetwork;
    private Network network;

    public AuthRequest(boolean switchNetwork) {
        this.switchNetwork = switchNetwork;
    }

    public boolean needsNetworkSwitch() {
        return switchNetwork;
    }

    public void setNetwork(Network network) {
        this.network = network;
    }

    public Network getNetwork() {
        return network;
    }
}

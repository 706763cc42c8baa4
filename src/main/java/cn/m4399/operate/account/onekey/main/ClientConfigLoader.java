/*
 * Fetches the client config from the server and keeps the last valid one in memory. loadCurrent
 * and loadCached both hand back the held config at once when it is valid and otherwise start a
 * fetch. reset drops it and fetches again with reset=true. Each fetch uses a URL built once from
 * the app key, package name and their signature; failures and invalid configs are reported as
 * get_config events before the callback runs.
 */
package cn.m4399.operate.account.onekey.main;

import cn.m4399.operate.EventBuilder2;
import cn.m4399.operate.EventReporter;
import cn.m4399.operate.R;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.network.HttpClient;

class ClientConfigLoader {
    private static final String CONFIG_PATH = "user/sdk/android/v1.0/oneKey-config.html";
    private static final String CONFIG_ACTION = "get_config";
    /**
     * Set only by a successful fetch whose config is valid, and cleared by reset.
     */
    private ClientConfig clientConfig;
    /**
     * Built on the first fetch and then reused, so later changes to the app key, package or host
     * are not picked up.
     */
    private String configUrl;

    void loadCurrent(final Callback<ClientConfig> callback) {
        // A held config is delivered synchronously on the caller's thread with code 0 and success
        // true.
        if (clientConfig != null && clientConfig.valid()) {
            Logger.logDebug("****** 1.1.3 Use current client config: %s", clientConfig);
            Logger.printLong("====== 1.1.3 Use current client config");

            AlResult<ClientConfig> result = new AlResult<>(0, true, "", clientConfig);
            callback.onResult(result);
        } else {
            fetchConfig(callback, false);
        }
    }

    void loadCached(final Callback<ClientConfig> callback) {
        if (clientConfig != null && clientConfig.valid()) {
            Logger.logDebug("1.1.2 ****** Use cached client config: %s", clientConfig);
            Logger.printLong("1.1.2 ====== Use cached client config");

            AlResult<ClientConfig> result = new AlResult<>(0, true, "", clientConfig);
            callback.onResult(result);
        } else {
            fetchConfig(callback, false);
        }
    }

    private String buildConfigUrl() {
        if (configUrl == null) {
            String clientId = OneKeyLogin.getInstance().getAppKey();
            String packageName = ServerEnv.currentPackage();
            // Example: host H, app key K and package P give
            // H/user/sdk/android/v1.0/oneKey-config.html?clientId=K&packageName=P&sign=encodeParams(K,
            // P); the values are appended without URL encoding.
            configUrl = ServerEnv.resolveApiHost() + "/" + CONFIG_PATH
                    + "?clientId=" + clientId
                    + "&packageName=" + packageName
                    + "&sign=" + ServerEnv.encodeParams(clientId, packageName);
        }
        return configUrl;
    }

    void reset() {
        // Cleared first, so until the new request succeeds, loadCurrent and loadCached start
        // fetches of their own; this callback only logs.
        clientConfig = null;

        fetchConfig(new Callback<ClientConfig>() {
            @Override
            public void onResult(AlResult<ClientConfig> result) {
                Logger.logDebug("****** 6 reset client config: %s", clientConfig);
            }
        }, true);
    }

    private void fetchConfig(final Callback<ClientConfig> callback, final boolean reset) {
        HttpClient.create()
                .url(buildConfigUrl())
                .param("reset", String.valueOf(reset))
                .request(ClientConfig.class, new Callback<ClientConfig>() {
                    @Override
                    public void onResult(AlResult<ClientConfig> result) {
                        Logger.logDebug("****** 1.1.1 Init config callback: %s", result);
                        Logger.logErrorIfVisible("====== 1.1.1 Init config callback: %s", result.success());

                        if (result.success()) {
                            ClientConfig config = result.data();
                            // A request can succeed yet bring no provider table; that case becomes
                            // failure code 180 with a config-missing message, is reported, and
                            // returns early so the held config is not replaced.
                            if (!config.valid()) {
                                result = new AlResult<>(180, false, R.string.m4399_login_error_config_miss);

                                reportResult(result);
                                callback.onResult(result);
                                return;
                            }
                            // Stored before the callback runs, so code inside the callback already
                            // gets it from loadCurrent.
                            ClientConfigLoader.this.clientConfig = config;
                        } else {
                            // Server and network failures are reported here, and the original
                            // result then reaches the callback unchanged.
                            reportResult(result);
                        }
                        callback.onResult(result);
                    }
                });
    }

    private void reportResult(AlResult<?> result) {
        EventReporter.report(new EventBuilder2()
                .putSubject(CONFIG_ACTION)
                .putResult(result)
                .build());
    }
}

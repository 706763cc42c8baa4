/*
 * Picks and initializes the carrier login implementation for the current network operator and
 * keeps it in currentImpl for later calls. initImpl reads MNC.current(), asks the client config
 * for a service type keyed by the lower-cased operator name, and gets an implementation from
 * mnc.loginImpl. An implementation with the same carrier name as the current one is reused without
 * running init again. Otherwise the new one is stored and initialized, and the outcome reaches the
 * LoginImplCallback. When no implementation applies, the callback gets CODE_OVER_LIMIT with null,
 * and a selection event may be reported.
 */
package cn.m4399.operate.account.onekey.main;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import cn.m4399.operate.EventBuilder2;
import cn.m4399.operate.EventReporter;
import cn.m4399.operate.R;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Sdk;

/**
 * Select the {@link CarrierLoginImpl} according to device states and server configs.
 */
class LoginImplSelector {
    /**
     * Event subject used for every selection report that reportSelection sends.
     */
    private static final String SELECT_TAG = "select_p3rd";

    /**
     * Replaced only when a different carrier name is selected. It is nulled when the network
     * operator is Other or when its init fails.
     */
    private CarrierLoginImpl currentImpl;

    /**
     * Receives the outcome of initImpl; on every failure path impl is null.
     */
    interface LoginImplCallback {
        void onLoginImplReady(long code, String message, CarrierLoginImpl impl);
    }

    CarrierLoginImpl getCurrentImpl() {
        return currentImpl;
    }

    void initImpl(final ClientConfig config, final LoginImplCallback callback) {
        final MNC mnc = MNC.current();
        Logger.logDebug("****** x.0 Init LoginImpl, %s ----> %s",
                currentImpl == null ? MNC.Other : currentImpl.getCarrierName(), mnc.name());

        // In the Other case the callback runs synchronously, before the optional report. The
        // report is sent only when a mobile data network is connected and MNC.value() is
        // non-empty.
        if (mnc == MNC.Other) {
            currentImpl = null;
            final String message = ResourceUtils.getStringById(R.string.m4399_login_error_over_limit);
            callback.onLoginImplReady(ResultCodes.CODE_OVER_LIMIT, message, null);
            if (isNetworkAvailable() && !TextUtils.isEmpty(MNC.value())) {
                reportSelection(new AlResult<>(ResultCodes.CODE_OVER_LIMIT, false, message));
            }
        } else { // Find the impl instance
            String serviceType = config.getServiceType(mnc.name().toLowerCase());
            Logger.logDebug("****** use service type: %s, %s", mnc.name(), serviceType);
            // A null result leads to the over-limit branch below, which always reports the
            // selection.
            final CarrierLoginImpl impl = mnc.loginImpl(serviceType);

            if (impl != null) {
                // Implementations are compared by carrier name, so a fresh impl for the same
                // carrier is dropped. The already initialized currentImpl is handed back with
                // CODE_OK.
                if (currentImpl != null && currentImpl.getCarrierName().equals(impl.getCarrierName())) {
                    Logger.logDebugValue("****** x.1 Use current LoginImpl ");
                    callback.onLoginImplReady(ResultCodes.CODE_OK, "OK", currentImpl);
                } else {
                    // Assigned before init finishes and cleared again when init fails. The
                    // callback then receives null.
                    currentImpl = impl;
                    impl.init(config, new ResultCallback() {
                        @Override
                        public void onResult(long code, String message) {
                            Logger.logDebug("****** x.1 Init LoginImpl: %s, %s", code, message);
                            Logger.logErrorIfVisible("====== x.1 Init LoginImpl: %s, %s",
                                    code, message);
                            // On success the callback gets currentImpl, which is impl unless
                            // another initImpl call replaced it while init was running.
                            if (code == ResultCodes.CODE_OK) {
                                callback.onLoginImplReady(code, message, currentImpl);
                            } else {
                                // The identity check keeps this older init's failure from erasing
                                // a selection made by a later initImpl call.
                                if (currentImpl == impl) {
                                    currentImpl = null;
                                }
                                callback.onLoginImplReady(code, message, null);
                            }
                        }
                    });
                }
            } else { // no supported impl instance
                final String message = ResourceUtils.getStringById(R.string.m4399_login_error_over_limit);
                callback.onLoginImplReady(ResultCodes.CODE_OVER_LIMIT, message, null);
                reportSelection(new AlResult<>(ResultCodes.CODE_OVER_LIMIT, false, message));
            }
        }
    }

    /**
     * Checks only the TYPE_MOBILE network, so a device connected only through Wi-Fi counts as
     * unavailable here.
     */
    private boolean isNetworkAvailable() {
        final Context context = Sdk.getAppContext();
        final NetworkInfo info = ((ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return info != null && info.isConnected();
    }

    private void reportSelection(AlResult<?> result) {
        EventReporter.report(new EventBuilder2().putSubject(SELECT_TAG).putResult(result).build());
    }
}

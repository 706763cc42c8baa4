package cn.m4399.operate.account.onekey.main;

import android.app.Activity;

import cn.m4399.operate.AuthDialogCallback;
import cn.m4399.operate.CarrierResult;
import cn.m4399.operate.ExtraLoginBuilder;
import cn.m4399.operate.LoginCallback;
import cn.m4399.operate.ResultCallback;

/**
 * Login implementation backed by a carrier's one-key login service.
 */
public interface CarrierLoginImpl {
    /**
     * Implementation names as returned by getCarrierName. LoginImplSelector compares them to
     * decide whether to reuse the current instance.
     */
    String CT_MOBILE = "CtMobile";
    String CT_TELECOM = "CtTelecom";
    String WO_UNICOM = "WoUnicom";
    String CM_MOBILE = "CmMobile";
    String CM_TELECOM = "CmTelecom";
    String CM_UNICOM = "CmUnicom";

    /**
     * Carrier keys in lower case.
     */
    String MOBILE = "mobile";
    String UNICOM = "unicom";
    String TELECOM = "telecom";
    String CMCC = "cmcc";
    String WO = "wo";
    String TIANYI = "tianyi";

    /**
     * Start login.
     *
     * @param clientConfig       The config instance.
     * @param loginCallback      The callback to receive the login result.
     * @param authDialogCallback Listen account selection to start login with specified uid.
     */
    void login(Activity activity, ClientConfig clientConfig, ExtraLoginBuilder extraLoginBuilder,
               LoginCallback loginCallback, AuthDialogCallback authDialogCallback);

    /**
     * Initialize with client configs, to init the SDKs of the carrier's services.
     *
     * @param clientConfig   All configs of client-side.
     * @param resultCallback Result.
     */
    void init(ClientConfig clientConfig, ResultCallback resultCallback);

    /**
     * Preload before authorization.
     *
     * @param resultCallback Result.
     */
    void prepare(ResultCallback resultCallback);

    /**
     * Sets the account chosen during negotiation (see OneKeyLogin.onNegotiated).
     */
    void setUid(String uid);

    String getCarrierName();

    /**
     * Not called by the selector, which relies on MNC and init results instead.
     */
    boolean isAvailable();

    CarrierResult getResult();
}

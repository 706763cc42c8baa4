/*
 * Immutable. CmLogin builds a new one after each pre-login, and before the first it holds one with
 * CODE_NOT_INIT.
 */
package cn.m4399.operate;

/**
 * Snapshot of the carrier pre-login: result code and masked phone number.
 */
public class CarrierResult {
    private final int code;
    private final String phone;

    public CarrierResult(int code, String operator, String phone) {
        this.code = code;
        this.phone = phone;
    }

    public int getCode() {
        return code;
    }

    public String getPhone() {
        return phone;
    }
}

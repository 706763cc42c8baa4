package cn.m4399.operate;

/**
 * Snapshot of the carrier pre-login: result code, operator and masked phone number.
 */
public class CarrierResult {
    private final int code;
    private final String operator;
    private final String phone;

    public CarrierResult(int code, String operator, String phone) {
        this.code = code;
        this.operator = operator;
        this.phone = phone;
    }

    public int getCode() {
        return code;
    }

    public String getOperator() {
        return operator;
    }

    public String getPhone() {
        return phone;
    }
}

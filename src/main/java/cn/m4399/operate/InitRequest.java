/*
 * Holds one mutable string value, and setValue returns this for chaining.
 */
package cn.m4399.operate;

/**
 * 初始化请求
 */
public final class InitRequest {
    private String value;

    public InitRequest setValue(String value) {
        this.value = value;
        return this;
    }

    public String getValue() {
        return value;
    }
}

/*
 * Base for signing: subclasses transform payment JSON and supply their JSON form and secret, and
 * digestKey hashes the transformed text with MD5 into lowercase hex.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public abstract class SignatureProvider {
    protected abstract String transform(String paymentJson);

    public abstract JSONObject toJson();

    public abstract String getSecret();

    public String digestKey(String paymentJson) {
        return Md5Utils.md5Hex(transform(paymentJson)).toLowerCase();
    }
}

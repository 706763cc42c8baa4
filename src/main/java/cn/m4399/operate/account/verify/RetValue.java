/*
 * Returns this typed as RetValue, so chained calls keep the subclass type.
 */
package cn.m4399.operate.account.verify;

import cn.m4399.operate.support.ChainedMap;

public class RetValue extends ChainedMap<String, String> {

    @Override
    public RetValue chain(String key, String value) {
        super.chain(key, value);
        return this;
    }
}

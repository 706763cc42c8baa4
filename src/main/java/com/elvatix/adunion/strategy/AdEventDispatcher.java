/*
 * Shared state for callback dispatchers. position stays null until setPosition is called, and the
 * no-arg constructor leaves reporting off.
 */
package com.elvatix.adunion.strategy;

import com.elvatix.adunion.core.model.AdPosition;

/**
 * 回调分发基类: 保存当前平台广告位, 以及是否上报事件
 */
public abstract class AdEventDispatcher {
    protected AdPosition position;
    protected boolean reportEnabled;

    public AdEventDispatcher() {
        this(false);
    }

    public AdEventDispatcher(boolean reportEnabled) {
        this.reportEnabled = reportEnabled;
    }

    public void setPosition(AdPosition position) {
        this.position = position;
    }
}

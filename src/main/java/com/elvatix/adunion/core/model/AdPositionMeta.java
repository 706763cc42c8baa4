/*
 * Wraps the ordered platform list of one ad position. The list passed in is stored as is and is
 * publicly mutable.
 */
package com.elvatix.adunion.core.model;

import java.util.List;

/**
 * 一个广告位: 按顺序尝试的各平台广告位
 */
public class AdPositionMeta {
    public List<AdPosition> adPositionList;

    public AdPositionMeta(List<AdPosition> adPositionList) {
        this.adPositionList = adPositionList;
    }

    @Override
    public String toString() {
        return "AdPositionMeta{adPositionList=" + adPositionList + "}";
    }
}

package com.mbridge.msdk.out;

/**
 * Stand-in for the Mintegral ad SDK (an ad service, not rebuilt here): an on/off state.
 */
public enum MBMultiStateEnum {
    positive
}

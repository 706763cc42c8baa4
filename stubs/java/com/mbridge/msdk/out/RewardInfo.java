package com.mbridge.msdk.out;

/**
 * Stand-in for the Mintegral ad SDK (an ad service, not rebuilt here): the reward given when an ad closes.
 */
public class RewardInfo {
}

package com.elvatix.adunion.strategy;

/**
 * 各类广告Manager的基类
 */
public abstract class AdManager {
}

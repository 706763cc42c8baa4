/*
 * Rate limiter: tryAcquire succeeds when at least interval ms of elapsedRealtime have passed since
 * the last success. lastTime starts at 0.
 */
package cn.m4399.operate.support;

import android.os.SystemClock;

public class Throttle {

	private final long interval;
	private volatile long lastTime;
	
	public Throttle(long interval) {
		this.interval = interval;
	}
	
	public synchronized boolean tryAcquire() {
		boolean acquired = false;
		long now = SystemClock.elapsedRealtime();
		if (now - lastTime >= interval) {
			lastTime = now;
			acquired = true;
		}
		
		return acquired;
	}
}

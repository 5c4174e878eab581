/*
 * Task interface like Runnable whose run may throw any Throwable.
 */
package com.talmetra.cga;

public interface ICGARunnable {
	public void run() throws Throwable;
}

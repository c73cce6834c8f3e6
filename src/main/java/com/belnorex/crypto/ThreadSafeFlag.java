/*
 * A one-way flag that threads can set and read, with no reset.
 */
package com.belnorex.crypto;

public class ThreadSafeFlag {
	private boolean flag = false;

	public synchronized void setFlag() {
		flag = true;
	}

	public synchronized boolean getFlag() {
		return flag;
	}

}

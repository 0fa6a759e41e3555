/*
 * Wraps a runTask body so any throwable is reported to CrashReporter instead of escaping the
 * posted Runnable.
 */
package com.lanvanex.konect.sdk;

abstract class SafeRunnable implements Runnable {

	@Override
	public final void run() {
		try {
			runTask();
		} catch( Throwable t ) {
			CrashReporter.reportCrash(t);
		}
	}
	
	public abstract void runTask();
}

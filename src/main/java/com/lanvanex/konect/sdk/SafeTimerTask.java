/*
 * Catches any throwable from runTask, passes it to onError, and never lets it escape, which would
 * end the Timer's thread.
 */
package com.lanvanex.konect.sdk;

import java.util.TimerTask;

abstract class SafeTimerTask extends TimerTask {
	private static long lastErrorTime = 0L;
	
	@Override
	public final void run() {
		try {
			runTask();
		} catch ( Throwable t ) {
			onError( t );
			long currentTime = System.currentTimeMillis();
			// Reports at most once per 5000 ms across all subclasses; errors at 0, 3000 and 6000
			// ms report the first and third.
			if ( currentTime>lastErrorTime+5000L ) {
				CrashReporter.reportCrash( t );
				lastErrorTime = currentTime;
			}
		} 
	}

	public abstract void runTask();
	
	public void onError( Throwable t ) {
	}
}

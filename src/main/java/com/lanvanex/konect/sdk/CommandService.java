package com.lanvanex.konect.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Queues commands and runs them one at a time.
 */
class CommandService extends Service {
	
	/**
	 * Both queues are only touched inside the synchronized enqueue and dequeue.
	 */
	private ArrayList<Observable> normalQueue = null;
	private ArrayList<Observable> priorityQueue = null;
	private Timer timer = new Timer();
	private AtomicBoolean running = new AtomicBoolean(false);

	public CommandService() {
		normalQueue = new ArrayList<Observable>();
		priorityQueue = new ArrayList<Observable>();
	}

	/**
	 * Add a request to the queue.
	 */
	public synchronized void enqueue(Observable command, Observer callback, int priority) {
		if (callback != null) {
			command.addObserver(callback);
		}
		// Only priority 1 goes to the priority queue; every other value counts as normal.
		if (priority == 1) {
			priorityQueue.add(command);
		} else {
			normalQueue.add(command);
		}
	}

	/**
	 * Remove the next request from the queue.
	 */
	private synchronized Observable dequeue() {
		Observable command = null;
		if (priorityQueue.size() > 0) { // priority requests bump normal ones.
			command = priorityQueue.remove(0);
		} else if (normalQueue.size() > 0) {
			command = normalQueue.remove(0);
		}
		return command;
	}

	/**
	 * Gets the next request and runs it.
	 */
	public void runNext() {
		// Called on the timer thread; takes at most one command per tick.
		Observable command = dequeue();
		if (command != null) {
			command.notifyChanged();
		}
	}

	/**
	 * Check the queue and execute anything in it.
	 */
	public void startPolling() {
		final TimerTask timerTask = new SafeTimerTask() {
			@Override
			public void runTask() {
				// Skips a tick while a command is still running, so commands never overlap.
				if (!isRunning()) {
					setRunning(true);
					runNext();
					setRunning(false);
				}
			}
			@Override
			public void onError(Throwable t) {
				// Make sure we are considered stopped.
				setRunning(false);
			}
		};
		
		final Handler handler = new Handler();
		Runnable startTimer = new SafeRunnable() {
			@Override
			public void runTask() {
				try {
					// Scheduling an already scheduled task, or on a cancelled timer, throws
					// IllegalStateException; the attempt is retried every second.
					timer.scheduleAtFixedRate(timerTask, 10, 10); // Run almost immediately.
				} catch (IllegalStateException ex) {
					handler.postDelayed(this, 1000);	
				}
			}
		};
		
		handler.post(startTimer);
	}

	/**
	 * Stop checking for more requests.
	 */
	public void stop() {
		// Blocks the calling thread until the command in progress finishes, checking every 10 ms.
		timer.cancel();
		while (isRunning()) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void setRunning(boolean value) {
		running.set(value);
	}
	
	private boolean isRunning() {
		return running.get();
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
}

/*
 * Runs a subclass's execute step through notifyChanged and tells the one registered observer, if
 * set, just before and just after it.
 */
package com.lanvanex.konect.sdk;

/**
 * AbstractCommandはCommandの基底クラスです.
 * 
 */
abstract class AbstractCommand implements Observable {
	/**
	 * Only one observer is kept; each addObserver call replaces the previous one.
	 */
	private Observer listener;

	@Override
	public Observable addObserver(Observer callback) {
		this.listener = callback;
		return this;
	}

	public Observer getListener() {
		return listener;
	}

	protected abstract void execute();

	/**
	 * コマンドを実行します.
	 * 
	 * リスナーがセットされている場合は、実行の直前と直後にリスナーへ通知します。
	 */
	@Override
	public final void notifyChanged() {
		final Observer callback = getListener();
		if (callback != null) {
			callback.onAttached(this);
		}

		execute();

		if (callback != null) {
			callback.onDetached(this);
		}
	}
}

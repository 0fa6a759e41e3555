package com.lanvanex.konect.sdk;

/**
 * Gets the API provider and holds the event callback.
 */
class ProviderRegistry {
	
	/**
	 * One listener shared by all popups and requests; setCallback replaces it.
	 */
	private static KonectEventListener callback = null;	
	
	/**
	 * Builds a new client around the manager's current session on each call.
	 */
	public static KonectApi getProvider() {
		return new KonectApiClient(KonectManager.getInstance().getSession());
	}		

	public static KonectEventListener getCallback() {
		return callback;
	}

	public static void setCallback(KonectEventListener callback) {
		ProviderRegistry.callback = callback;
	}

}

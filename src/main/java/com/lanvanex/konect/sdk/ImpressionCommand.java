package com.lanvanex.konect.sdk;

/**
 * Reports that an ad was displayed.
 */
class ImpressionCommand extends AbstractCommand {
	
	private String transactionId = null;
	
	public ImpressionCommand() {
	}
	
	/**
	 * Enqueued once per popup, after its first page finishes loading.
	 */
	public ImpressionCommand(String transactionId) {
		this.transactionId = transactionId;
	}

	@Override
	protected void execute() {
		// Contact the api server.
        KonectApi provider = ProviderRegistry.getProvider();
        provider.markDisplayed(transactionId);
	}
}

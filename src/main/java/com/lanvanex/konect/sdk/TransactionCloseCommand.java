package com.lanvanex.konect.sdk;

/**
 * Reports the closing of a transaction to the API.
 */
class TransactionCloseCommand extends AbstractCommand {
	
	private String transactionId = null;
	private String reason = null;

	public TransactionCloseCommand(String transactionId, String reason) {
		this.transactionId = transactionId;
		this.reason = reason;
	}

	@Override
	protected void execute() {
		// Contact the api server.
        KonectApi provider = ProviderRegistry.getProvider();
        // Runs when CommandService dequeues it. The reason is the close reason, such as overtaken
        // or developer.
        provider.markCanceled(transactionId, reason);
	}
}

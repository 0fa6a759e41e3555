package com.lanvanex.konect.sdk;

/**
 * Adjusts the notifications for the particular instance.
 */
public class NotificationCommand extends AbstractCommand {

	private String notificationsId = null;
	private boolean notify = false;
	
	public NotificationCommand(String notificationsId, boolean notify) {
		this.notificationsId = notificationsId;
		this.notify = notify;
	}

	@Override
	protected void execute() {
		// Contact the api server.
        KonectApi provider = ProviderRegistry.getProvider();
        // Runs when CommandService dequeues it, through a fresh provider each time.
        provider.setNotificationsEnabled(notificationsId, notify);
	}
}

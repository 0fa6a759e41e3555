/*
 * Holds a tag and a JSON record; when the dispatcher runs the command, execute logs them as an
 * event through the provider returned by ProviderRegistry.
 */
package com.lanvanex.konect.sdk;

import org.json.JSONObject;

class EventCommand extends AbstractCommand {

	private String tag;
	private JSONObject record;

	public EventCommand(String tag, JSONObject record) {
		this.tag = tag;
		this.record = record;
	}

	/* (非 Javadoc)
	 * @see com.lanvanex.konect.sdk.AbstractCommand#execute()
	 */
	@Override
	protected void execute() {
		KonectApi provider = ProviderRegistry.getProvider();
		
		provider.logEvent(tag, record);
	}
}

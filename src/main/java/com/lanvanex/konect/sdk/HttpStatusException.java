/*
 * Signals a failed request with its HTTP status and body; status -1 means no response arrived.
 */
package com.lanvanex.konect.sdk;

import org.apache.http.client.ClientProtocolException;

class HttpStatusException extends ClientProtocolException {
	private int statusCode = -1;
	private String body;
	
	public HttpStatusException(String message, int statusCode, String result) {
		super(message);
		this.statusCode = statusCode;
		this.body = result;
	}
}

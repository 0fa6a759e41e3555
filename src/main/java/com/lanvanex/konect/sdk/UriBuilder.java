/*
 * Joins host, path and a query that is always empty by plain concatenation, and throws
 * URISyntaxException when host or path was never set.
 */
package com.lanvanex.konect.sdk;

import java.net.URISyntaxException;

class UriBuilder {
	private String host = null;
	private String path = null;
	private String query = "";

	public void setHost(String host) {
		this.host = host;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String build() throws URISyntaxException {
		if (host != null && path != null) {
			return host + path + query;
		}
		throw new URISyntaxException("", "");
	}
}

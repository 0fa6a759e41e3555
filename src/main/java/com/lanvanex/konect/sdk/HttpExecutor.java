/*
 * Sends one request with a new HTTP client and returns the response body for any 2xx status. Every
 * other outcome becomes an HttpStatusException. The request stays registered with the
 * RequestTracker for its whole lifetime, so it can be aborted from another thread.
 */
package com.lanvanex.konect.sdk;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

class HttpExecutor {
	String logTag = "HttpClient";
	
	public HttpExecutor() {
	}

	public String execute(RequestTracker requestTracker, HttpUriRequest request) throws HttpStatusException {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		requestTracker.track(request);
		String result = null;
		try {
			HttpParams httpParams = httpClient.getParams();
			// Connect and read waits are both capped at 5000 ms. A timeout surfaces as an
			// IOException and so as status -1.
			HttpConnectionParams.setConnectionTimeout(httpParams, 5000); 
			HttpConnectionParams.setSoTimeout(httpParams, 5000);
			
			ResponseHandler<String> handler = new ResponseHandler<String>() {
				public String readResponse( HttpResponse response ) throws ClientProtocolException, IOException {
					String resultText = null;
					int status = response.getStatusLine().getStatusCode();
					HttpEntity entity = response.getEntity();
					if ( entity != null ) {
						resultText = EntityUtils.toString( response.getEntity(), "UTF-8" );
					} else {
						resultText = "";
					}
					
					if ( 200<=status && status<300 ) {
						return resultText;
					}
					
					// Example: a 404 with body "missing" throws status 404 and body "missing",
					// while a 204 with no entity returns "" instead.
					throw new HttpStatusException( "failed to request", status, resultText );
				}
				
				public String handleResponse( HttpResponse response ) throws ClientProtocolException, IOException {
					return readResponse( response );
				}
			};
			
			result = httpClient.execute( request, handler );
		} catch( HttpStatusException e ) {
			// HttpStatusException is itself an IOException, so it is rethrown here before the next
			// clause could replace its real status with -1.
			throw e;
		} catch( IOException e ) {
			throw new HttpStatusException( "failed to request", -1, "" );
		} finally {
			// Runs on success and failure alike, releasing the client's connections and untracking
			// the request.
			httpClient.getConnectionManager().shutdown();
			requestTracker.untrack(request);
		}
		return result;
	}
}

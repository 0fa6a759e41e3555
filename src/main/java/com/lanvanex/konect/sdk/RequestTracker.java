/*
 * Keeps the set of in-flight requests so abortAll can abort every one; HttpExecutor adds and
 * removes each around its call. reset must run before track, since the set starts null. reset
 * drops old entries without aborting them.
 */
package com.lanvanex.konect.sdk;

import java.util.HashSet;
import java.util.Set;

import org.apache.http.client.methods.HttpUriRequest;

class RequestTracker {
    private Set<HttpUriRequest> requests = null;

    public void reset() {
        requests = new HashSet<HttpUriRequest>();
    }

    public void cancelAll() {
        abortAll();
    }

    public synchronized void track(HttpUriRequest request) {
        requests.add(request);
    }

    public synchronized void untrack(HttpUriRequest request) {
        requests.remove(request);
    }

    public synchronized void abortAll() {
        for (HttpUriRequest request : requests) {
            request.abort();
        }
    }
}

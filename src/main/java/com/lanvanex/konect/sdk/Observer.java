/*
 * Receives notice when attached to or detached from an Observable.
 */
package com.lanvanex.konect.sdk;

interface Observer {
    void onAttached(Observable observable);

    void onDetached(Observable observable);
}

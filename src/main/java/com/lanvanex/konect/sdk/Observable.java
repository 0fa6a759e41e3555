/*
 * A subject that registers Observer instances and announces changes to them.
 */
package com.lanvanex.konect.sdk;

interface Observable {
    Observable addObserver(Observer observer);

    void notifyChanged();
}

/*
 * Calls setChanged before every notification, so each notifyObservers call reaches registered
 * observers.
 */
package com.pelnetro.smartaccesssdk.support;

import java.util.Observable;

public class ChangeObservable extends Observable {
    @Override
    public void notifyObservers(Object data) {
        setChanged();
        super.notifyObservers(data);
    }
}

package com.cynonix.proxy;

/**
 * Interface for the Event listener
 */

public interface IEventListener {
    /**
     * Called with the error that occurred.
     */
    public void onError(Throwable t);
}

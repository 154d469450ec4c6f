package com.dorraren.qpair.dropair.listeners;

/**
 * Interface for cancelling transfers
 */
public interface CancellationListener {
    /**
     * Takes no arguments, so the implementer must already know which transfer to cancel.
     */
    public void onCancel();
}

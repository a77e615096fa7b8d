package com.branonex.lib.personalassistant.listeners;

/**
 * Listener interface for any action done
 */
public interface ActionDoneListener {
    /**
     * Carries no result, so callers learn only that the action finished.
     */
    void onActionDone();
}

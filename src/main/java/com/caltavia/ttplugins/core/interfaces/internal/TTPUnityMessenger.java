/*
 * Sends text to a named Unity method; the callers here pass JSON text.
 */
package com.caltavia.ttplugins.core.interfaces.internal;

public interface TTPUnityMessenger {
    void unitySendMessage(String method, String message);
}

/*
 * Asks the game to PAUSE or RESUME around a popup, naming the requesting module.
 */
package com.caltavia.ttplugins.core.interfaces;

/** Asks the game to pause or resume around a popup; requester names the asking module. */
public interface PopupNotifier {
    void requestPopupAction(Action action, String requester);

    enum Action { PAUSE, RESUME }
}

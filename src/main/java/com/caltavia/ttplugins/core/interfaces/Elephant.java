/*
 * Lets listeners hear when the installed apps list is updated.
 */
package com.caltavia.ttplugins.core.interfaces;

public interface Elephant {
    void addListener(Listener listener);

    interface Listener {
        void onInstalledAppsUpdated();
    }
}

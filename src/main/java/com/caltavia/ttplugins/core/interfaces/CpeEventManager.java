/*
 * Records the level the game has reached; TTPCpeEventManager stores the level and reports it to
 * analytics.
 */
package com.caltavia.ttplugins.core.interfaces;

public interface CpeEventManager {
    void setLevel(int level);
}

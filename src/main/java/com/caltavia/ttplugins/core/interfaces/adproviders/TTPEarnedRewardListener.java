/*
 * Receives the reward amount, its label and the ad network that granted it.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

/** Told the reward a rewarded ad earned the user. */
public interface TTPEarnedRewardListener {
    void onUserEarnedReward(int amount, String label, String adNetwork);
}

/*
 * Two callbacks a social module reports its outcomes through; sign-out carries no result.
 */
package com.caltavia.ttplugins.social;

/** Told of the social module's sign-in results. */
public interface TTPSocialDelegate {
    void onSignIn(boolean success);

    void onSignOut();
}

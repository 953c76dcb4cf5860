/*
 * Has a single method, so a lambda can implement it.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

/** Told once the mediation SDK has started. */
public interface TTPMediationListener {
    void onMediationInit();
}

/*
 * setMobileAsConfig passes the child-directed and underage flags and the test device ids;
 * initializeMediation reports completion through TTPMediationListener.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import java.util.List;

/** Starts the mediation SDK. */
public interface TTPMediationProvider {
    void setMobileAsConfig(boolean tagForChildDirectedTreatment, boolean isUserUnderage, List<String> testDevices);

    void initializeMediation(TTPMediationListener listener);
}

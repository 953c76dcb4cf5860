/*
 * Lets a service report its own version as a string.
 */
package com.caltavia.ttplugins.core.interfaces.internal;

public interface TTPService {
    String getServiceVersion();
}

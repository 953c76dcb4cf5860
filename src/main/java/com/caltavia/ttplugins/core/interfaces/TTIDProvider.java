/*
 * Supplies the TTID as a String.
 */
package com.caltavia.ttplugins.core.interfaces;

public interface TTIDProvider {
    String getTTID();
}

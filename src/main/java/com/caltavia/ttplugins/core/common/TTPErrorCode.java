/*
 * Enum of SDK error codes; it holds a single constant.
 */
package com.caltavia.ttplugins.core.common;

/** The errors the SDK records with TTPErrorCenter. */
public enum TTPErrorCode {
    Monetization_RV_Waterfall_Empty
}

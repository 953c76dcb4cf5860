/*
 * Adjust takes over AppsFlyer's revenue-reporting calls and adds none of its own.
 */
package com.caltavia.ttplugins.core.interfaces;

public interface Adjust extends AppsFlyer {
}

package com.caltavia.ttplugins.core.enums;

/** The user's privacy consent answer; UNKNOWN until the user has answered. */
public enum ConsentType { UNKNOWN, NE, PA, UA }

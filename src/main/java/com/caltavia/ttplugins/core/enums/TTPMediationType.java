package com.caltavia.ttplugins.core.enums;

/** The mediation platform an ad impression came through. */
public enum TTPMediationType { MAX, ADMOB }

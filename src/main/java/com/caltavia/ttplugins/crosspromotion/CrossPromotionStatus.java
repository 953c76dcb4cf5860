package com.caltavia.ttplugins.crosspromotion;

/** Where the cross-promotion ad stands: none, being fetched, ready, on screen. */
public enum CrossPromotionStatus { NotCached, Caching, Cached, Showing }

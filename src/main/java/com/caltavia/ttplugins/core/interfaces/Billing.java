package com.caltavia.ttplugins.core.interfaces;

public interface Billing {
}

package com.caltavia.ttplugins.core.interfaces.adproviders;

public interface TTPAdProvider {
}

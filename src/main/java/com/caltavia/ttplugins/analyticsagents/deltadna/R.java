package com.caltavia.ttplugins.analyticsagents.deltadna;

public final class R {

    private R() {}

}

/*
 * Tracks popups by source type: shouldShow gates a request, and the other calls report each
 * popup's request, show, failure and close.
 */
package com.caltavia.ttplugins.core.interfaces;

import com.caltavia.ttplugins.core.enums.TTPsourceType;

public interface PopupMgr {
    boolean shouldShow(TTPsourceType source);

    void onRequestShow(TTPsourceType source);

    void onShow(TTPsourceType source);

    void onShow(TTPsourceType source, String location, String adNetwork);

    void onShowFailed(TTPsourceType source);

    void onClose(TTPsourceType source);
}

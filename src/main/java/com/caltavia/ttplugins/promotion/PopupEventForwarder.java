/*
 * Relays stand show events to the page's popup manager, always tagged as a stand source, so the
 * manager can track popups it allowed. Load events are ignored. The page is held only to reach its
 * popupMgr, which may be null, so each relay checks it first.
 */
package com.caltavia.ttplugins.promotion;

import com.caltavia.ttplugins.core.enums.TTPsourceType;
import com.caltavia.ttplugins.core.interfaces.Stand;

public final class PopupEventForwarder implements Stand.Listener
{
	/**
	 * Read on every callback rather than cached, because the page's popupMgr is the only state
	 * used.
	 */
	public final PromotionPageImpl page;

	public PopupEventForwarder(PromotionPageImpl impl)
	{
		this.page = impl;
	}

	@Override
	public final void onFailLoading(String placement)
	{

	}

	@Override
	public final void onLoaded()
	{

	}

	@Override
	public final void onWillShow()
	{
		if (page.popupMgr != null)
		{
			page.popupMgr.onShow(TTPsourceType.TTP_STAND);
		}
	}

	/**
	 * Reports a failed show to the popup manager, unless the popup manager itself declined the show.
	 */
	@Override
	public final void onDidFailShow(Stand.Listener.FailReason reason)
	{
		// showStand sends this reason before calling onRequestShow, so the manager holds no
		// request for this attempt.
		if (reason == Stand.Listener.FailReason.POPUPS_MGR_DECLINED)
		{
			return;
		}

		if (page.popupMgr != null)
			page.popupMgr.onShowFailed(TTPsourceType.TTP_STAND);
	}

	@Override
	public final void onDidClose()
	{
		if (page.popupMgr != null)
			page.popupMgr.onClose(TTPsourceType.TTP_STAND);
	}
}

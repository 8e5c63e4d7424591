// Stands in for the Alibaba Baichuan trade SDK's trade callback. The stand-in AlibcTrade makes no
// trade, so it calls neither method.
package com.alibaba.baichuan.android.trade.callback;

import com.alibaba.baichuan.android.trade.model.TradeResult;

public interface AlibcTradeCallback {
	void onTradeSuccess(TradeResult tradeResult);

	void onFailure(int code, String msg);
}

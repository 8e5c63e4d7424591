// Stands in for the Alibaba Baichuan trade SDK's AlibcShowParams: how AlibcTrade.show opens a page.
// The stand-in always opens a web page, so the values are not kept.
package com.alibaba.baichuan.android.trade.model;

public class AlibcShowParams {
	public AlibcShowParams(OpenType openType, boolean needBackToApp) {
	}
}

// Stands in for the Alibaba Baichuan trade SDK's AlibcBasePage: a page AlibcTrade.show opens, here
// known by its web URL.
package com.alibaba.baichuan.android.trade.page;

public abstract class AlibcBasePage {
	public abstract String getUrl();
}

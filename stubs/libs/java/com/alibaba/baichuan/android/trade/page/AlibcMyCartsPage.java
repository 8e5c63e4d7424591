// Stands in for the Alibaba Baichuan trade SDK's AlibcMyCartsPage: the user's Taobao cart.
package com.alibaba.baichuan.android.trade.page;

public class AlibcMyCartsPage extends AlibcBasePage {
	@Override
	public String getUrl() {
		return "https://cart.taobao.com/cart.htm";
	}
}

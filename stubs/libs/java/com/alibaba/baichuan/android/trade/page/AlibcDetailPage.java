// Stands in for the Alibaba Baichuan trade SDK's AlibcDetailPage: a Taobao item's page, given by the
// item id (num_iid).
package com.alibaba.baichuan.android.trade.page;

public class AlibcDetailPage extends AlibcBasePage {
	private final String itemId;

	public AlibcDetailPage(String itemId) {
		this.itemId = itemId;
	}

	@Override
	public String getUrl() {
		return "https://item.taobao.com/item.htm?id=" + itemId;
	}
}

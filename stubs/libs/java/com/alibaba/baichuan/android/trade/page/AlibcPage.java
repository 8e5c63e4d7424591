// Stands in for the Alibaba Baichuan trade SDK's AlibcPage: any page given by its URL.
package com.alibaba.baichuan.android.trade.page;

public class AlibcPage extends AlibcBasePage {
	private final String url;

	public AlibcPage(String url) {
		this.url = url;
	}

	@Override
	public String getUrl() {
		return url;
	}
}

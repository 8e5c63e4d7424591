// Stands in for the Alibaba Baichuan trade SDK's OpenType: how a page is opened. The app always asks
// for H5 (a web page), which is all the stand-in does.
package com.alibaba.baichuan.android.trade.model;

public enum OpenType {
	H5
}

// Stands in for the Alibaba Baichuan trade SDK's TradeResult. The app only names it in its
// callbacks, which the stand-in never calls, so it carries nothing.
package com.alibaba.baichuan.android.trade.model;

public class TradeResult {
}

/*
 * Holds one client's subscribed stock codes. The list stays null until the client sends its first
 * message.
 */
package com.dranolor.smas.websocket;

import java.util.List;

/**
 * 客户端订阅的股票代码
 */
public class UserStatus {
    private List<String> stockList;

    public List<String> getStockList() {
        return stockList;
    }

    public void setStockList(List<String> stockList) {
        this.stockList = stockList;
    }
}

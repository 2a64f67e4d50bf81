/*
 * Contract for recording a stock's current order-book snapshot after a sell, buy or trade event.
 */
package com.dranolor.smas.dataprocess.service;

import com.alibaba.fastjson.JSONObject;

public interface StockDetailDataProcessService {

    void cacheSellData(String stockNo, JSONObject data);

    void cacheBuyData(String stockNo, JSONObject data);

    void cacheTradeData(String stockNo, JSONObject data);
}

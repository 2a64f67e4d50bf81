/*
 * Contract for the per-stock transaction detail, restore and stream records built from trades,
 * plus a lookup that takes a stock code, a type and a time.
 */
package com.dranolor.smas.dataprocess.service;

import com.alibaba.fastjson.JSONObject;

public interface TransactionDetailDataProcessService {

    void processTransactionDetailData(String stockNo, JSONObject trade);

    void processTransactionRestoreData(String stockNo, JSONObject trade);

    void processTransactionStreamData(String stockNo, JSONObject data);

    JSONObject getTailDetailData(String stockNo, String type, Long time);
}

/*
 * Contract for folding one trade into a stock's minute K-line record.
 */
package com.dranolor.smas.dataprocess.service;

import com.alibaba.fastjson.JSONObject;

public interface MinuteLineDataProcessService {

    void processMinuteLineData(String stockNo, JSONObject trade);
}

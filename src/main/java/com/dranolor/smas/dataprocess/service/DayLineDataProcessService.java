/*
 * Contract for folding one trade into a stock's day K-line record.
 */
package com.dranolor.smas.dataprocess.service;

import com.alibaba.fastjson.JSONObject;

public interface DayLineDataProcessService {

    void processDayLineData(String stockNo, JSONObject trade);
}

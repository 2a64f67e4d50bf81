/*
 * Folds each trade into the stock's day_line:<code> Redis list, one K-line record per calendar
 * day, through CommonService.processLineData.
 */
package com.dranolor.smas.dataprocess.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.dranolor.smas.dataprocess.service.DayLineDataProcessService;
import com.dranolor.smas.utils.GenerateKeyFactory;
import com.dranolor.smas.utils.RedisUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("dayLineDataProcessService")
public class DayLineDataProcessServiceImpl extends CommonService implements DayLineDataProcessService {

    @Autowired
    private RedisUtil dayLineRedisUtil;

    /**
     * 日K线：t 为成交日期 yyyyMMdd
     */
    @Override
    public void processDayLineData(String stockNo, JSONObject trade) {
        // t arrives as 14-digit yyyyMMddHHmmss. Dividing by 1000000 drops HHmmss, so every trade
        // of one day shares the same period key.
        processLineData(dayLineRedisUtil, GenerateKeyFactory.getInstance().generateKey("day_line", stockNo),
                trade.getLong("t") / 1000000, trade);
    }
}

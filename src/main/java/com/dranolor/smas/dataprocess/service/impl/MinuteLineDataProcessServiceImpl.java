/*
 * Folds each trade into the stock's minute_line:<code> Redis list, one K-line record per minute,
 * through CommonService.processLineData.
 */
package com.dranolor.smas.dataprocess.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.dranolor.smas.dataprocess.service.MinuteLineDataProcessService;
import com.dranolor.smas.utils.GenerateKeyFactory;
import com.dranolor.smas.utils.RedisUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("minuteLineDataProcessService")
public class MinuteLineDataProcessServiceImpl extends CommonService implements MinuteLineDataProcessService {

    @Autowired
    private RedisUtil minuteLineRedisUtil;

    /**
     * 分钟线：t 为成交时间 yyyyMMddHHmm
     */
    @Override
    public void processMinuteLineData(String stockNo, JSONObject trade) {
        // t arrives as 14-digit yyyyMMddHHmmss. Dividing by 100 drops the two seconds digits, so
        // trades within one minute share a period key.
        processLineData(minuteLineRedisUtil, GenerateKeyFactory.getInstance().generateKey("minute_line", stockNo),
                trade.getLong("t") / 100, trade);
    }
}

/*
 * Shared Redis list logic for per-stock time series. The last element of a list is the record
 * being built for the latest time: it is popped, updated and pushed back. processLineData uses
 * this to keep one open/high/low/close/volume record per period.
 */
package com.dranolor.smas.dataprocess.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dranolor.smas.utils.JsonUtil;
import com.dranolor.smas.utils.RedisUtil;

import java.math.BigDecimal;

public abstract class CommonService {

    /**
     * 列表尾部记录的 t 等于 time 时，取出并从列表中去掉，调用方写回更新后的记录；否则返回空对象，列表不变
     */
    public JSONObject getTailObject(RedisUtil redisUtil, Long time, String key) {
        // Only the tail is inspected, so records must arrive in time order. A trade whose period
        // differs from the tail's starts a new record after it.
        String tail = redisUtil.listGetLast(key);
        if (null != tail) {
            JSONObject tailObject = JSON.parseObject(tail);
            if (time.equals(tailObject.getLong("t"))) {
                redisUtil.listRemoveLast(key);
                return tailObject;
            }
        }
        return new JSONObject();
    }

    /**
     * 按成交更新 time 这一时段的 K 线记录 {t, o, h, l, c, v}
     */
    protected void processLineData(RedisUtil redisUtil, String key, Long time, JSONObject trade) {
        BigDecimal price = trade.getBigDecimal("p");
        JSONObject line = getTailObject(redisUtil, time, key);
        // A new period opens with the first trade's price as o, h and l and with zero volume, so
        // the updates below give h = l = c = p and v = that trade's volume.
        if (JsonUtil.isJsonObjectEmpty(line)) {
            line.fluentPut("t", time).fluentPut("o", price).fluentPut("h", price).fluentPut("l", price)
                    .fluentPut("v", BigDecimal.ZERO);
        }
        line.put("h", line.getBigDecimal("h").max(price));
        line.put("l", line.getBigDecimal("l").min(price));
        line.put("c", price);
        // Example: trades of v 3 and then v 2 in one period leave v 5.
        line.put("v", line.getBigDecimal("v").add(trade.getBigDecimal("v")));
        redisUtil.listSet(key, line.toJSONString());
    }
}

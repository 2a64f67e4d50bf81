/*
 * Records the stock's order book after each event in a Redis list stock_detail:<code> of
 * snapshots, and all three interface methods do the same thing. Each snapshot merges the in-memory
 * books into one level per price, sorts the sell side ascending and the buy side descending, and
 * replaces the tail snapshot when that snapshot has the same t.
 */
package com.dranolor.smas.dataprocess.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dranolor.smas.dataextract.StockOrderFetchThread;
import com.dranolor.smas.dataprocess.DataProcessTask;
import com.dranolor.smas.dataprocess.service.StockDetailDataProcessService;
import com.dranolor.smas.utils.GenerateKeyFactory;
import com.dranolor.smas.utils.JsonUtil;
import com.dranolor.smas.utils.RedisUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("stockDetailDataProcessService")
public class StockDetailDataProcessServiceImpl extends CommonService implements StockDetailDataProcessService {

    @Autowired
    private RedisUtil stockDetailRedisUtil;

    @Override
    public void cacheSellData(String stockNo, JSONObject data) {
        cacheStockDetail(stockNo, data);
    }

    @Override
    public void cacheBuyData(String stockNo, JSONObject data) {
        cacheStockDetail(stockNo, data);
    }

    @Override
    public void cacheTradeData(String stockNo, JSONObject data) {
        cacheStockDetail(stockNo, data);
    }

    /**
     * 按时间写入实时盘口 {t, sellDetail, buyDetail}；同一 t 的记录被替换
     */
    private synchronized void cacheStockDetail(String stockNo, JSONObject data) {
        // The method is synchronized on this bean, so two threads cannot interleave their pop and
        // push on the same list.
        String key = GenerateKeyFactory.getInstance().generateKey("stock_detail", stockNo);
        Long time = data.getLong("t");
        // The result is ignored. The call only pops a tail snapshot that has this t, so the push
        // below replaces it instead of adding a second record for the same time.
        getTailObject(stockDetailRedisUtil, time, key);
        JSONArray sellArray;
        JSONArray buyArray;
        // The lock covers only the merge, which builds new arrays. Sorting and the Redis write
        // therefore happen outside it.
        synchronized (StockOrderFetchThread.class) { //撮合线程改动盘口时持有同一把锁
            sellArray = JsonUtil.combineJSONArray(DataProcessTask.sellMap.get(stockNo));
            buyArray = JsonUtil.combineJSONArray(DataProcessTask.buyMap.get(stockNo));
        }
        JsonUtil.sortJsonArray(sellArray, "asc");
        JsonUtil.sortJsonArray(buyArray, "desc");
        JSONObject stockDetail = new JSONObject();
        stockDetail.put("t", time);
        stockDetail.put("sellDetail", sellArray);
        stockDetail.put("buyDetail", buyArray);
        stockDetailRedisUtil.listSet(key, stockDetail.toJSONString());
    }
}

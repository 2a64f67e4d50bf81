/*
 * Builds three per-stock Redis list records from order and trade messages: a per-time trade-detail
 * record with cumulative volume, a per-trade restore record that splits the volume by active and
 * passive side, and a time-ordered stream of order placements, trades and matched-order removals.
 * Each builder reads the current tail record through getTailObject inherited from the base
 * service, extends it or starts a new one, and writes the result with listSet. The stream builder
 * locks the whole method and, while it reads the shared DataProcessTask buy and sell maps, also
 * holds the StockOrderFetchThread class lock. The trade thread calls the detail, restore and
 * stream builders in that order; the order thread calls only the stream builder.
 */
package com.dranolor.smas.dataprocess.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dranolor.smas.dataextract.StockOrderFetchThread;
import com.dranolor.smas.dataprocess.DataProcessTask;
import com.dranolor.smas.dataprocess.service.TransactionDetailDataProcessService;
import com.dranolor.smas.utils.GenerateKeyFactory;
import com.dranolor.smas.utils.JsonUtil;
import com.dranolor.smas.utils.RedisUtil;

import java.math.BigDecimal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("transactionDetailDataProcessService")
public class TransactionDetailDataProcessServiceImpl extends CommonService implements TransactionDetailDataProcessService {
    private static Logger logger = LoggerFactory.getLogger(TransactionDetailDataProcessService.class);

    /**
     * All three record kinds are written through this helper, under keys built from the record
     * type and the stock number.
     */
    @Autowired
    private RedisUtil tradeDtlRedisUtil;

    /**
     * These fields are overwritten on every processTransactionDetailData call and read only within
     * it.
     */
    private BigDecimal vpm = null; //分钟成交量
    private BigDecimal tpp = null; //成交价
    private BigDecimal tv = null; //成交量
    private int ty = 1; //成交类型 1主买 2主卖
    private int lf = 0; //是否大单 0 小单 1 大单

    @Override
    public void processTransactionDetailData(String stockNo, JSONObject trade) {
        if (JsonUtil.isJsonObjectEmpty(trade)) {
            return;
        }

        Long currentTime = trade.getLong("t");
        // Starts from the vpm and dtl of the tail record that getTailObject returns for this time;
        // an empty result starts vpm at 0 with a new detail list.
        JSONObject sameTimeObject = getSameTimeTradeInfo(stockNo, currentTime);
        JSONArray detailArray = null;
        if (JsonUtil.isJsonObjectEmpty(sameTimeObject)) {
            vpm = BigDecimal.ZERO;
            detailArray = new JSONArray();
        } else {
            vpm = sameTimeObject.getBigDecimal("vpm");
            detailArray = sameTimeObject.getJSONArray("dtl");
        }
        tpp = trade.getBigDecimal("p");
        tv = trade.getBigDecimal("v");
        // vpm accumulates: with a tail vpm of 300 and a trade v of 200, the record carries
        // vpm=500, and its dtl gains one entry for this trade.
        vpm = vpm.add(tv);
        // Only f=0 gives ty=1; any other f, including 2 and missing values (read as 0 is
        // excluded), gives ty=2.
        if (trade.getIntValue("f") == 0) {
            ty = 1;
        } else {
            ty = 2;
        }
        // The threshold is inclusive: v=100 sets lf=1 and v=99 sets lf=0.
        if (tv.compareTo(new BigDecimal("100")) >= 0) {
            lf = 1;
        } else {
            lf = 0;
        }
        JSONObject detailObject = new JSONObject();
        detailObject.put("tpp", tpp);
        detailObject.put("tv", tv);
        detailObject.put("ty", ty);
        detailObject.put("lf", lf);
        detailArray.add(detailObject);

        JSONObject transactionData = new JSONObject();
        transactionData.put("t", currentTime);
        transactionData.put("vpm", vpm);
        transactionData.put("dtl", detailArray);
        if (!JsonUtil.isJsonObjectEmpty(transactionData)) {
            tradeDtlRedisUtil.listSet(GenerateKeyFactory.getInstance().generateKey("trade_dtl", stockNo), transactionData.toJSONString());
        }
    }

    @Override
    public void processTransactionRestoreData(String stockNo, JSONObject trade) {
        if (JsonUtil.isJsonObjectEmpty(trade)) {
            return;
        }

        // Each trade gets its own record with a single detail entry; nothing is read back from
        // Redis.
        JSONObject transactionRestoreData = new JSONObject();
        JSONArray detailArray = new JSONArray();
        JSONObject currentObject = new JSONObject();
        BigDecimal currentVolume = trade.getBigDecimal("v");
        currentObject.put("tv", currentVolume);
        // f=0 and f=1 are mirror images: the volume goes to as and pb for f=0, or to ab and ps for
        // f=1, and the other two fields get -1. With f=2 or any other value, only tv is set.
        if (trade.getIntValue("f") == 0) {
            // 主动方为买单
            currentObject.put("ab", new BigDecimal("-1"));
            currentObject.put("as", currentVolume);
            currentObject.put("pb", currentVolume);
            currentObject.put("ps", new BigDecimal("-1"));
        } else if (trade.getIntValue("f") == 1) {
            // 主动方为卖单
            currentObject.put("ab", currentVolume);
            currentObject.put("as", new BigDecimal("-1"));
            currentObject.put("pb", new BigDecimal("-1"));
            currentObject.put("ps", currentVolume);
        } else if (trade.getIntValue("f") == 2) {
            // 主动方暂未确定
        }
        detailArray.add(currentObject);

        transactionRestoreData.put("t", trade.getLong("t"));
        transactionRestoreData.put("tpp", trade.getBigDecimal("p"));
        transactionRestoreData.put("dtl", detailArray);
        if (!JsonUtil.isJsonObjectEmpty(transactionRestoreData)) {
            tradeDtlRedisUtil.listSet(GenerateKeyFactory.getInstance().generateKey("trade_restore", stockNo), transactionRestoreData.toJSONString());
        }
    }

    /**
     * 构建委托卖/买单及成交的逐笔数据流水
     */
    @Override
    public synchronized void processTransactionStreamData(String stockNo, JSONObject data) {
        // getLongValue yields 0 when t is missing, so such data is filed at time 0.
        Long longTime = data.getLongValue("t");

        JSONObject tail = getTailDetailData(stockNo, "trade_stream", longTime);
        String dataType = data.getString("type");
        JSONObject streamObject = new JSONObject();

        // With no tail record a new one starts at t. Otherwise the new entries go onto the tail's
        // dtl and the whole tail is written back. A type other than S, B or T adds no entry; with
        // no tail the record holds only t, and a later entry at t starts its dtl.
        if (JsonUtil.isJsonObjectEmpty(tail)) {
            streamObject.put("t", longTime);
            if ("S".equals(dataType) || "B".equals(dataType)) {
                JSONArray detailArray = new JSONArray();
                detailArray.add(constructNewOrderData(data, dataType));
                streamObject.put("dtl", detailArray);
            } else if ("T".equals(dataType)) {
                synchronized (StockOrderFetchThread.class) { //撮合线程改动盘口时持有同一把锁
                    streamObject.put("dtl", constructNewTradeData(data, stockNo));
                }
            }
        } else {
            streamObject = tail;
            if (null == streamObject.getJSONArray("dtl")) { //尾部记录只有 t
                streamObject.put("dtl", new JSONArray());
            }
            if ("S".equals(dataType) || "B".equals(dataType)) {
                // fluentAdd appends to the tail's own array, and that array is written back under
                // dtl.
                JSONArray array = streamObject.getJSONArray("dtl").fluentAdd(constructNewOrderData(data, dataType));
                streamObject.put("dtl", array);
            } else if ("T".equals(dataType)) {
                JSONArray array = streamObject.getJSONArray("dtl");
                JSONArray buildData;
                synchronized (StockOrderFetchThread.class) {
                    buildData = constructNewTradeData(data, stockNo);
                }
                // Entries are appended in the order constructNewTradeData built them: the trade
                // entry first, then any order-removal entries.
                for (int i = 0; i < buildData.size(); i++) {
                    array = array.fluentAdd(buildData.getJSONObject(i));
                }
                streamObject.put("dtl", array);
            }
        }
        // The record is written even when the type matched none of S, B or T.
        tradeDtlRedisUtil.listSet(GenerateKeyFactory.getInstance().generateKey("trade_stream", stockNo), streamObject.toJSONString());
    }

    /**
     * Each new order becomes one entry with tc 1 and its price, volume and id; tty is 2 for a sell
     * order and 1 for a buy order. A missing id is read as 0.
     */
    private JSONObject constructNewOrderData(JSONObject data, String dataType) {
        JSONObject streamDetailObject = new JSONObject();
        streamDetailObject.put("tpp", data.getBigDecimal("p"));
        streamDetailObject.put("tc", 1);
        streamDetailObject.put("tv", data.getBigDecimal("v"));
        streamDetailObject.put("id", data.getIntValue("id"));
        if ("S".equals(dataType)) {
            streamDetailObject.put("tty", 2);
        } else if ("B".equals(dataType)) {
            streamDetailObject.put("tty", 1);
        }
        return streamDetailObject;
    }

    /**
     * 构造出一对数据
     */
    private JSONArray constructNewTradeData(JSONObject data, String stockNo) {
        JSONArray detailArray = new JSONArray();
        JSONObject streamDetailObject = new JSONObject();
        streamDetailObject.put("tpp", data.getBigDecimal("p"));
        streamDetailObject.put("tc", 1);
        streamDetailObject.put("tv", data.getBigDecimal("v"));
        if (data.getIntValue("f") == 0) {
            // 主动方为买单
            streamDetailObject.put("tty", 4);
        } else if (data.getIntValue("f") == 1) {
            // 主动方为卖单
            streamDetailObject.put("tty", 3);
        } else if (data.getIntValue("f") == 2) {
            streamDetailObject.put("tty", 7);
        }
        detailArray.add(streamDetailObject);
        if (data.getIntValue("f") == 0) {
            // 主动方为买单
            JSONArray buyArray = DataProcessTask.buyMap.get(stockNo);
            for (int i = 0; i < buyArray.size(); i++) {
                // Empty slots in the order list are skipped, not treated as a failed match.
                if (JsonUtil.isJsonObjectEmpty(buyArray.getJSONObject(i))) {
                    continue;
                }
                if (buyArray.getJSONObject(i).getIntValue("id") == data.getIntValue("bid")) {
                    JSONObject buyStreamDetailObject = new JSONObject(); // 删除买单对应  delete  buy
                    buyStreamDetailObject.put("tpp", buyArray.getJSONObject(i).getBigDecimal("p"));
                    buyStreamDetailObject.put("tc", -1);
                    buyStreamDetailObject.put("tv", buyArray.getJSONObject(i).getBigDecimal("v"));
                    buyStreamDetailObject.put("tty", 5);
                    detailArray.add(buyStreamDetailObject);
                    break;
                }
            }
        } else if (data.getIntValue("f") == 1) {
            // 主动方为卖单
            JSONArray sellArray = DataProcessTask.sellMap.get(stockNo);
            for (int i = 0; i < sellArray.size(); i++) {
                if (JsonUtil.isJsonObjectEmpty(sellArray.getJSONObject(i))) {
                    continue;
                }
                if (sellArray.getJSONObject(i).getIntValue("id") == data.getIntValue("sid")) {
                    JSONObject sellStreamDetailObject = new JSONObject(); // 删除卖单对应  delete  sell
                    sellStreamDetailObject.put("tpp", sellArray.getJSONObject(i).getBigDecimal("p"));
                    sellStreamDetailObject.put("tc", -1);
                    sellStreamDetailObject.put("tv", sellArray.getJSONObject(i).getBigDecimal("v"));
                    sellStreamDetailObject.put("tty", 6);
                    detailArray.add(sellStreamDetailObject);
                    break;
                }
            }
        } else if (data.getIntValue("f") == 2) {
            // 主动方暂未确定
            JSONArray buyArray = DataProcessTask.buyMap.get(stockNo);
            for (int i = 0; i < buyArray.size(); i++) {
                if (JsonUtil.isJsonObjectEmpty(buyArray.getJSONObject(i))) {
                    continue;
                }
                if (buyArray.getJSONObject(i).getIntValue("id") == data.getIntValue("bid")) {
                    JSONObject buyStreamDetailObject = new JSONObject(); // 删除买单对应  delete  buy
                    buyStreamDetailObject.put("tpp", buyArray.getJSONObject(i).getBigDecimal("p"));
                    buyStreamDetailObject.put("tc", -1);
                    buyStreamDetailObject.put("tv", buyArray.getJSONObject(i).getBigDecimal("v"));
                    buyStreamDetailObject.put("tty", 3);
                    detailArray.add(buyStreamDetailObject);
                    break;
                }
            }
            JSONArray sellArray = DataProcessTask.sellMap.get(stockNo);
            for (int i = 0; i < sellArray.size(); i++) {
                if (JsonUtil.isJsonObjectEmpty(sellArray.getJSONObject(i))) {
                    continue;
                }
                if (sellArray.getJSONObject(i).getIntValue("id") == data.getIntValue("sid")) {
                    JSONObject sellStreamDetailObject = new JSONObject(); // 删除卖单对应  delete  sell
                    sellStreamDetailObject.put("tpp", sellArray.getJSONObject(i).getBigDecimal("p"));
                    sellStreamDetailObject.put("tc", -1);
                    sellStreamDetailObject.put("tv", sellArray.getJSONObject(i).getBigDecimal("v"));
                    sellStreamDetailObject.put("tty", 4);
                    detailArray.add(sellStreamDetailObject);
                    break;
                }
            }
        }
        return detailArray;
    }

/**
     * 获取同一秒钟的成交数据
     */
    private JSONObject getSameTimeTradeInfo(String stockNo, Long time) {
        // Returns an empty object when there is no tail; otherwise it copies only vpm and dtl, and
        // the caller sets t from the trade.
        JSONObject obj = new JSONObject();
        JSONObject lastObject = getTailDetailData(stockNo, "trade_dtl", time);
        if (!JsonUtil.isJsonObjectEmpty(lastObject)) {
            obj.put("vpm", lastObject.getBigDecimal("vpm"));
            obj.put("dtl", lastObject.getJSONArray("dtl"));
        }
        return obj;
    }

    /**
     * The key combines the record type, such as trade_dtl or trade_stream, with the stock number;
     * which record comes back for the given time is decided by getTailObject.
     */
    @Override
    public JSONObject getTailDetailData(String stockNo, String type, Long time) {
        return getTailObject(tradeDtlRedisUtil, time, GenerateKeyFactory.getInstance().generateKey(type, stockNo));
    }
}

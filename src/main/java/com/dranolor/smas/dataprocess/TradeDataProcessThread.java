/*
 * Consumes trade messages from the shared trade queue on a dedicated thread and passes each one
 * through the stock-detail, minute-line, day-line and transaction-detail services before queueing
 * it for sending. After a trade is processed, its stock code "c" is added to the shared
 * unsent-stock list if absent, under the same list lock the order thread uses. A private helper
 * matches a trade against the shared sell and buy order maps, reduces or removes the matched
 * orders, and reports which order came first. The loop stops on interrupt; other exceptions are
 * logged and the next trade is taken.
 */
package com.dranolor.smas.dataprocess;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dranolor.smas.dataextract.ExtractDataTask;
import com.dranolor.smas.dataprocess.service.DayLineDataProcessService;
import com.dranolor.smas.dataprocess.service.MinuteLineDataProcessService;
import com.dranolor.smas.dataprocess.service.StockDetailDataProcessService;
import com.dranolor.smas.dataprocess.service.TransactionDetailDataProcessService;

import java.math.BigDecimal;
import java.text.ParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 处理成交数据，更新委托买卖列表并生成分钟线、日K线及逐笔数据
 *
 */
public class TradeDataProcessThread extends Thread {
    private static Logger logger = LoggerFactory.getLogger(TradeDataProcessThread.class);

    private StockDetailDataProcessService stockDetailDataProcessService;

    private MinuteLineDataProcessService minuteLineDataProcessService;

    private DayLineDataProcessService dayLineDataProcessService;

    private TransactionDetailDataProcessService transactionDetailDataProcessService;

    /**
     * Leaves every service null; only the four-argument constructor supplies what processTradeData
     * calls.
     */
    public TradeDataProcessThread() {}

    public TradeDataProcessThread(StockDetailDataProcessService stockDetailDataProcessService,
                                  MinuteLineDataProcessService minuteLineDataProcessService,
                                  DayLineDataProcessService dayLineDataProcessService,
                                  TransactionDetailDataProcessService transactionDetailDataProcessService) {
        this.stockDetailDataProcessService = stockDetailDataProcessService;
        this.minuteLineDataProcessService = minuteLineDataProcessService;
        this.dayLineDataProcessService = dayLineDataProcessService;
        this.transactionDetailDataProcessService = transactionDetailDataProcessService;
    }

    @Override
    public void run() {
        JSONObject data = null;
        while (true) {
            try {
                // take() blocks until a trade arrives. An interrupt ends the thread; any other
                // exception is logged and the loop goes on.
                data = ExtractDataTask.tradeDataQueue.take();

                // An exception here skips the unsent-list update for this trade, because control
                // goes straight to the handlers.
                this.processTradeData(data);

                synchronized (DataProcessTask.stockUnsentList) {
                    // 需要发送明细数据的股票号
                    if (!DataProcessTask.stockUnsentList.isEmpty()) {
                        int i = 0;
                        // Same add-if-absent walk as the order thread: a match breaks out;
                        // otherwise the code is appended at the last index, and the next pass
                        // finds it and stops.
                        for (; i < DataProcessTask.stockUnsentList.size(); i++) {
                            if (data.getString("c").equals(DataProcessTask.stockUnsentList.get(i))) {
                                break;
                            } else {
                                if (i == DataProcessTask.stockUnsentList.size() - 1) {
                                    DataProcessTask.stockUnsentList.add(data.getString("c"));
                                }
                            }
                        }
                    } else {
                        DataProcessTask.stockUnsentList.add(data.getString("c"));
                    }
                }

                // Pauses 10 ms per trade; an interrupt here ends the thread like one during
                // take().
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                e.printStackTrace();
                logger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * The steps run strictly in order, and any exception aborts the rest. For example, a
     * ParseException in the minute-line step skips the day-line, detail, restore and stream steps,
     * and the trade is never queued. The stream step reads DataProcessTask's buy and sell maps, so
     * what it records depends on those maps after step 1 has run.
     */
    private void processTradeData(JSONObject trade) throws InterruptedException, ParseException {
        //1.更新委托买卖列表以及写入数据实时缓存list
        stockDetailDataProcessService.cacheTradeData(trade.getString("c"), trade);
        //2.生成分钟增量数据，并写入缓存队列
        minuteLineDataProcessService.processMinuteLineData(trade.getString("c"), trade);
        //3.生成日K线增量数据，并写入缓存队列
        dayLineDataProcessService.processDayLineData(trade.getString("c"), trade);
        //4.按价格构建逐笔成交明细数据
        transactionDetailDataProcessService.processTransactionDetailData(trade.getString("c"), trade);
        //5.生成逐笔复原数据 并写入redis
        transactionDetailDataProcessService.processTransactionRestoreData(trade.getString("c"), trade);
        //6.按时间构建逐笔数据流水
        transactionDetailDataProcessService.processTransactionStreamData(trade.getString("c"), trade);
        // 7. 把最新行情数据放入队列
        DataProcessTask.stockTradeDetailUnsentQueue.put(trade);

    }

    /**
     * Locks only this thread object, so it serializes calls through this instance alone. Finds the
     * sell order whose id equals the trade's sid and the buy order whose id equals its bid. An
     * order whose volume equals the trade volume is removed; a larger one keeps the difference, so
     * a sell of 500 hit by a trade of 200 stays with v=300, and a trade of 500 removes it. Both
     * orders must be found, because the return value reads t from each.
     */
    private synchronized Integer updateSellBuyMap(JSONObject trade) throws InterruptedException {
        //更新卖队列
        JSONObject sell = null;
        JSONArray sellArray = DataProcessTask.sellMap.get(trade.getString("c"));
        if (null != sellArray) {
            for (int i = 0; i < sellArray.size(); i++) {
                if (sellArray.getJSONObject(i).getIntValue("id") == trade.getIntValue("sid")) {
                    sell = sellArray.getJSONObject(i);
                    BigDecimal sellVolume = sellArray.getJSONObject(i).getBigDecimal("v");
                    BigDecimal tradeVolume = trade.getBigDecimal("v");
                    // 卖单量跟成交量相等
                    if (sellVolume.compareTo(tradeVolume) == 0) {
                        //去除对应卖单数据
                        DataProcessTask.sellMap.put(trade.getString("c"), sellArray.fluentRemove(i));
                    } else {
                        //更新对应卖单数据
                        sellArray.getJSONObject(i).put("v", sellVolume.subtract(tradeVolume));
                        DataProcessTask.sellMap.put(trade.getString("c"), sellArray);
                    }
                    break;
                }
            }
        }

        //更新买队列
        JSONObject buy = null;
        JSONArray buyArray = DataProcessTask.buyMap.get(trade.getString("c"));
        if (null != buyArray) {
            for (int i = 0; i < buyArray.size(); i++) {
                if (buyArray.getJSONObject(i).getIntValue("id") == trade.getIntValue("bid")) {
                    buy = buyArray.getJSONObject(i);
                    BigDecimal buyVolume = buyArray.getJSONObject(i).getBigDecimal("v");
                    BigDecimal tradeVolume = trade.getBigDecimal("v");
                    // 买单量跟成交量相等
                    if (buyVolume.compareTo(tradeVolume) == 0) {
                        //去除对应买单数据
                        DataProcessTask.buyMap.put(trade.getString("c"), buyArray.fluentRemove(i));
                    } else {
                        //更新对应买单数据
                        buyArray.getJSONObject(i).put("v", buyVolume.subtract(tradeVolume));
                        DataProcessTask.buyMap.put(trade.getString("c"), buyArray);
                    }
                    break;
                }
            }
        }
        // Compares the matched orders' times: sell t=1000 against buy t=900 returns 0, the reverse
        // returns 1, and equal times return 2. Since a long is greater than, less than or equal to
        // another, one of these three always returns before -1.
        if (sell.getLongValue("t") > buy.getLongValue("t")) {
            return 0;
        }
        if (sell.getLongValue("t") < buy.getLongValue("t")) {
            return 1;
        } else {
            if (sell.getLongValue("t") == buy.getLongValue("t")) {
                return 2;
            }
        }
        return -1;
    }


}

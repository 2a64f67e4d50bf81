/*
 * Consumes order messages from the shared order queue on a dedicated thread, sending sell ("S")
 * and buy ("B") orders to the stock-detail cache and the transaction-stream builder and then
 * queueing each one for sending. After each message that gets past the type switch, its stock code
 * "c" is added to the shared unsent-stock list if not already there, under a lock on that list.
 * The loop runs until the thread is interrupted. A failure on one message is logged and the next
 * message is taken.
 */
package com.dranolor.smas.dataprocess;

import com.alibaba.fastjson.JSONObject;
import com.dranolor.smas.dataextract.ExtractDataTask;
import com.dranolor.smas.dataprocess.service.StockDetailDataProcessService;
import com.dranolor.smas.dataprocess.service.TransactionDetailDataProcessService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 第一次处理委托数据，只计算委托买入卖出列表以及总笔成交数据
 *
 */
public class DataProcessThread extends Thread {
    private static Logger logger = LoggerFactory.getLogger(DataProcessThread.class);

    private StockDetailDataProcessService stockDetailDataProcessService;

    private TransactionDetailDataProcessService transactionDetailDataProcessService;

    /**
     * Leaves both services null; only the two-argument constructor supplies the services that
     * processSellData and processBuyData call.
     */
    public DataProcessThread() {}

    public DataProcessThread(StockDetailDataProcessService stockDetailDataProcessService,
                             TransactionDetailDataProcessService transactionDetailDataProcessService) {
        this.stockDetailDataProcessService = stockDetailDataProcessService;
        this.transactionDetailDataProcessService = transactionDetailDataProcessService;
    }

    @Override
    public void run() {
        JSONObject data = null;
        while (true) {
            try {
                // take() blocks until an order arrives. An interrupt ends the thread; any other
                // exception is logged and the loop goes on.
                data = ExtractDataTask.orderDataQueue.take();
                // A missing type makes the switch throw NullPointerException, which the generic
                // handler logs, so that message is neither processed nor recorded below; a type
                // other than S or B skips processing but still reaches the list update.
                switch (data.getString("type")) {
                    case "S":
                        //卖单数据
                        this.processSellData(data);
                        break;
                    case "B":
                        //买单数据
                        this.processBuyData(data);
                        break;
                    default:
                        break;
                }

                // Every thread that touches stockUnsentList locks the list itself, so this
                // check-then-add cannot interleave with another writer.
                synchronized (DataProcessTask.stockUnsentList) {
                    // 需要发送明细数据的股票号
                    if (!DataProcessTask.stockUnsentList.isEmpty()) {
                        int i = 0;
                        // Adds the code only if it is absent: for list [A, B] and code C, i=0 and
                        // i=1 miss, i=1 is the last index so C is appended, then i=2 reads C,
                        // matches and breaks.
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

                // Pauses 10 ms after each message; an interrupt during this sleep also ends the
                // thread through the handler below.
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
     * The record is queued for sending only after both services have handled it; an exception in
     * either one stops it from being queued.
     */
    private void processSellData(JSONObject sell) throws InterruptedException {
        //1.按时间构建实时数据
        stockDetailDataProcessService.cacheSellData(sell.getString("c"), sell);
        //2.按时间构建逐笔数据流水
        transactionDetailDataProcessService.processTransactionStreamData(sell.getString("c"), sell);
        //3. 把最新行情数据放入队列
        DataProcessTask.stockDetailUnsentQueue.put(sell);
    }

    /**
     * Mirrors processSellData but caches through cacheBuyData.
     */
    private void processBuyData(JSONObject buy) throws InterruptedException {
        //1.按时间构建实时数据
        stockDetailDataProcessService.cacheBuyData(buy.getString("c"), buy);
        //2.按时间构建逐笔数据流水
        transactionDetailDataProcessService.processTransactionStreamData(buy.getString("c"), buy);
        //3. 把最新行情数据放入队列
        DataProcessTask.stockDetailUnsentQueue.put(buy);
    }


}

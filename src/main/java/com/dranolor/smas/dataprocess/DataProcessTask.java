/*
 * Holds the shared in-memory order books and the queues of data waiting to be pushed, and at
 * start-up launches three threads: an order-data processor, a trade processor that uses all four
 * services, and a broadcaster. Other classes read and write these static maps and queues directly.
 * StockDetailDataProcessServiceImpl reads the books while holding the StockOrderFetchThread class
 * lock.
 */
package com.dranolor.smas.dataprocess;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dranolor.smas.databroadcast.BroadcastStockDataThread;
import com.dranolor.smas.dataprocess.service.DayLineDataProcessService;
import com.dranolor.smas.dataprocess.service.MinuteLineDataProcessService;
import com.dranolor.smas.dataprocess.service.StockDetailDataProcessService;
import com.dranolor.smas.dataprocess.service.TransactionDetailDataProcessService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

/**
 * 盘口数据、待发送数据，以及启动处理线程和广播线程
 */
@Component
public class DataProcessTask implements CommandLineRunner {
    /**
     * Keyed by stock code. Each array holds single orders {id, p, v}, as the tests build them, and
     * can hold several orders at one price until JsonUtil.combineJSONArray merges them.
     */
    public static ConcurrentHashMap<String, JSONArray> sellMap = new ConcurrentHashMap<>(); //卖盘口，价格升序

    public static ConcurrentHashMap<String, JSONArray> buyMap = new ConcurrentHashMap<>(); //买盘口，价格降序

    public static List<String> stockUnsentList = Collections.synchronizedList(new ArrayList<>()); //需要发送盘口数据的股票号

    public static BlockingQueue<JSONObject> stockDetailUnsentQueue = new LinkedBlockingQueue<>(); //待发送的委托数据

    public static BlockingQueue<JSONObject> stockTradeDetailUnsentQueue = new LinkedBlockingQueue<>(); //待发送的成交数据

    @Autowired
    private StockDetailDataProcessService stockDetailDataProcessService;

    @Autowired
    private MinuteLineDataProcessService minuteLineDataProcessService;

    @Autowired
    private DayLineDataProcessService dayLineDataProcessService;

    @Autowired
    private TransactionDetailDataProcessService transactionDetailDataProcessService;

    /**
     * Spring injects the four services before any runner is called, so each thread gets non-null
     * beans.
     */
    @Override
    public void run(String... args) {
        // The order-data thread gets only the detail and transaction services, while the trade
        // thread below also gets the minute-line and day-line services.
        new DataProcessThread(stockDetailDataProcessService, transactionDetailDataProcessService).start();
        new TradeDataProcessThread(stockDetailDataProcessService, minuteLineDataProcessService,
                dayLineDataProcessService, transactionDetailDataProcessService).start();
        new BroadcastStockDataThread().start();
    }
}

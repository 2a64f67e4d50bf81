/*
 * Pushes live market data to WebSocket sessions in a polling loop with 5 ms pauses. Each pass
 * takes at most one record from DataProcessTask's order-detail queue and one from its trade-detail
 * queue. It sends each record to every session whose subscribed stock list contains the record's
 * "c" code. It then takes the first stock code waiting in stockUnsentList and sends that stock's
 * sell and buy books to its subscribers. Sessions come from the shared WebSocket.webSocketMap.
 */
package com.dranolor.smas.databroadcast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dranolor.smas.dataextract.StockOrderFetchThread;
import com.dranolor.smas.dataprocess.DataProcessTask;
import com.dranolor.smas.utils.JsonUtil;
import com.dranolor.smas.websocket.WebSocket;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 广播行情信息
 */
public class BroadcastStockDataThread extends Thread {
    private static Logger logger = LoggerFactory.getLogger(BroadcastStockDataThread.class);

    @Override
    public void run() {
        // The outer loop restarts the inner loop after an exception is logged, so one bad record
        // does not end the thread. An interrupt ends it.
        while(true){
            try{
                while (true){
                    /*
                        将逐笔委托、逐笔成交实时推送给订阅了该股票的在线用户。
                    * */
                    JSONObject stockDetail = DataProcessTask.stockDetailUnsentQueue.poll(); //临时队列，无数据时为null
                    if (null != stockDetail) {
                        broadcastStockDetailData(stockDetail); //将最新逐笔数据传送给订阅了该股票的用户
                    }
                    // With a 5 ms sleep after each of the three steps, an idle pass takes at least
                    // 15 ms, so this thread handles at most about 66 order records per second.
                    Thread.sleep(5L);
                    // Each pass sends at most one order record and one trade record; neither
                    // stream waits for the other.
                    JSONObject stockTradeDetail = DataProcessTask.stockTradeDetailUnsentQueue.poll(); //临时队列，无数据时为null
                    if (null != stockTradeDetail) {
                        broadcastStockDetailData(stockTradeDetail); //将最新成交数据传送给订阅了该股票的用户
                    }
                    Thread.sleep(5L);

                    /*
                    将最新买卖盘口实时显示
                    * */
                    if(!DataProcessTask.stockUnsentList.isEmpty()){
                        // The head is read and sent before it is removed, so a code that appears
                        // several times in the list triggers one book broadcast per occurrence.
                        String currentStockNo = DataProcessTask.stockUnsentList.get(0);
                        broadCastStockData(currentStockNo);
                        synchronized (DataProcessTask.stockUnsentList){
                            // The loop breaks on its first pass, so it removes only index 0, and
                            // only if the list still has an entry once the lock is held.
                            for(int i=0;i<DataProcessTask.stockUnsentList.size();i++){
                                if(i==0){
                                    DataProcessTask.stockUnsentList.remove(i);
                                    break;
                                }
                            }
                        }
                    }
                    Thread.sleep(5L);
                }
            } catch (InterruptedException e){
                return;
            } catch (Exception e){
                e.printStackTrace();
                logger.error(e.getMessage(),e);
            }
        }
    }

    /**
     * 将该股票排序后的卖盘口和买盘口推送给订阅了该股票的用户。
     *
     * @param currentStockNo 股票代码
     */
    private void broadCastStockData(String currentStockNo){
        JSONArray sellArray;
        JSONArray buyArray;
        synchronized (StockOrderFetchThread.class) { //撮合线程改动盘口时持有同一把锁
            sellArray = JsonUtil.combineJSONArray(DataProcessTask.sellMap.get(currentStockNo));
            buyArray = JsonUtil.combineJSONArray(DataProcessTask.buyMap.get(currentStockNo));
        }
        // The sort runs after the lock is released: sell levels ascending and buy levels
        // descending, using JsonUtil.sortJsonArray.
        JsonUtil.sortJsonArray(sellArray,"asc");
        JsonUtil.sortJsonArray(buyArray,"desc");

        for (String s : WebSocket.webSocketMap.keySet()) {
            WebSocket webSocket = WebSocket.webSocketMap.get(s);
            List<String> stockList = webSocket.getUserStatus().getStockList();
            if (null != stockList) {
                for (String stockNo : stockList) {
                    // A session whose list holds the same code twice receives the book twice, one
                    // send per matching entry.
                    if (stockNo.equals(currentStockNo)) {
                        JSONObject sendObject = new JSONObject();
                        sendObject.put("sellDetail", sellArray);
                        sendObject.put("buyDetail", buyArray);
                        webSocket.sendMessage(sendObject.toString());
                    }
                }
            }
        }
    }

    /**
     * 根据用户订阅的股票信息来决定广播哪些数据，
     *
     * 将逐笔委托、逐笔成交实时推送给订阅了该股票的在线用户。
     *
     */
    private synchronized void broadcastStockDetailData(JSONObject stockDetail){
        // Walks every session and every code that session subscribes to, comparing each code with
        // the record's "c" field.
        for(String s: WebSocket.webSocketMap.keySet()){
            WebSocket webSocket = WebSocket.webSocketMap.get(s);
            List<String> stockList = webSocket.getUserStatus().getStockList();
            if(null!=stockList)
            {
                for(String stockNo:stockList){
                    if(stockDetail.getString("c").equals(stockNo)){ //如果客户端订阅了该股票
                        JSONObject sendObject = new JSONObject();
                        // A type other than B, S or T leaves sendObject empty, so "{}" is still
                        // sent. A missing type makes the switch throw NullPointerException, which
                        // run logs before it restarts its loop.
                        switch (stockDetail.getString("type")){
                            case "B":
                                sendObject.put("buy",stockDetail);
                                break;
                            case "S":
                                sendObject.put("sell",stockDetail);
                                break;
                            case "T":
                                sendObject.put("trade",stockDetail);
                                break;
                        }
                        webSocket.sendMessage(sendObject.toString());
                    }
                }
            }
        }
    }
}

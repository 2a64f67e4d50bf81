/*
 * Forwards order-detail and trade-detail records to subscribed WebSocket sessions, like the first
 * half of BroadcastStockDataThread's loop but without sending order books. Each pass polls one
 * record from each of DataProcessTask's two detail queues, 5 ms apart. Any non-null record goes to
 * broadcastStockDetailData, which matches its "c" code against each session's subscribed stock
 * list.
 */
package com.dranolor.smas.databroadcast;

import com.alibaba.fastjson.JSONObject;
import com.dranolor.smas.dataprocess.DataProcessTask;
import com.dranolor.smas.websocket.WebSocket;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BroadcastStockDetailDataThread extends Thread {
    private static Logger logger = LoggerFactory.getLogger(BroadcastStockDetailDataThread.class);

    @Override
    public void run() {
        // The outer loop keeps the thread alive after a logged exception. An interrupt ends it.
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
                    // Two 5 ms sleeps per pass cap the rate at about 100 records per second from
                    // each queue.
                    Thread.sleep(5L);
                    // poll() removes the record, so if BroadcastStockDataThread also runs, each
                    // record goes out through only one of the two threads.
                    JSONObject stockTradeDetail = DataProcessTask.stockTradeDetailUnsentQueue.poll(); //临时队列，无数据时为null
                    if (null != stockTradeDetail) {
                        broadcastStockDetailData(stockTradeDetail); //将最新成交数据传送给订阅了该股票的用户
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
     * 根据用户订阅的股票信息来决定广播哪些数据，
     *
     * 将逐笔委托、逐笔成交实时推送给订阅了该股票的在线用户。
     *
     */
    private void broadcastStockDetailData(JSONObject stockDetail){
        // Unlike the matching method in BroadcastStockDataThread, this one is not synchronized,
        // and it sends through sendDataMessage instead of sendMessage.
        for(String s: WebSocket.webSocketMap.keySet()){
            WebSocket webSocket = WebSocket.webSocketMap.get(s);
            List<String> stockList = webSocket.getUserStatus().getStockList();
            if(null!=stockList)
            {
                for(String stockNo:stockList){
                    // Each matching subscription entry yields a send, so a code listed twice is
                    // sent twice.
                    if(stockDetail.getString("c").equals(stockNo)){ //如果客户端订阅了该股票
                        JSONObject sendObject = new JSONObject();
                        // B, S and T become the keys buy, sell and trade. Any other type sends an
                        // empty object, and a null type throws NullPointerException, which run
                        // logs.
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
                        webSocket.sendDataMessage(sendObject.toString());
                    }
                }
            }
        }
    }

}

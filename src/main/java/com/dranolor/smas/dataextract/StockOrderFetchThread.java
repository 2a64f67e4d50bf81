/*
 * Replays one stock's order file against the clock and keeps that stock's order books. run reads
 * the file line by line and keeps lines whose ninth field is S or B. For each such line it waits
 * until DateUtil.getcurrentTime() reaches the line's time, then calls pushOrderData. pushOrderData
 * queues a clone of the order on ExtractDataTask.orderDataQueue and adds the order to
 * DataProcessTask.sellMap or buyMap. From the open time on, it matches the two book heads while
 * the sell head price does not exceed the buy head price, and emits each fill through buildTrade
 * onto ExtractDataTask.tradeDataQueue.
 */
package com.dranolor.smas.dataextract;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dranolor.smas.dataprocess.DataProcessTask;
import com.dranolor.smas.utils.DateUtil;
import com.dranolor.smas.utils.JsonUtil;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 股票交易信息的生产者
 */
public class StockOrderFetchThread extends Thread {
    private static Logger logger = LoggerFactory.getLogger(StockOrderFetchThread.class);

    public StockOrderFetchThread(){

    }

    /**
     * stockNo selects the input file. The no-arg constructor leaves it null, so the file name
     * built in run ends in null.txt.
     */
    public StockOrderFetchThread(String stockNo){
        this.stockNo = stockNo;
    }

    private String stockNo;

    @Override
    public void run() {
        String fileName = "/home/puser/tomcat/data/order/" + stockNo + ".txt";
        // Files.lines reads lazily, and the try-with-resources closes the file. If the file cannot
        // be opened, the outer catch logs it and the thread ends.
        try (Stream<String> stream = Files.lines(Paths.get(fileName))) { //逐行读取行情数据
            stream.forEach(t -> {
                //格式化之后的字符串依次代表了（序号，数据读取时间，编号，委托序号，证券代码，委托价格，委托数量，成交类别，委托类别，委托时间，班次，备注）。
                try {
                    String[] items = t.split("\t"); //以制表符为分隔符
                    if (items.length >= 10) {
                        if ("S".equals(items[8].trim()) || "B".equals(items[8].trim())) { //委托明细表：委托类别，買入或賣出
                            // A time shorter than nine characters gets one leading zero, so
                            // 12345678 becomes 012345678, while a seven-character value becomes
                            // only eight.
                            if (items[9].trim().length() < 9) {  //委托明细表：委托时间
                                items[9] = "0" + items[9].trim();
                            }
                            Long thisTime = Long.parseLong(items[9].trim());
                            // Waits in 10 ms steps until the clock reaches the line's time, and
                            // every later line waits behind this one. An interrupt during the
                            // sleep is caught by the per-line handler, so the line is dropped and
                            // reading goes on.
                            while (true) {
                                if (thisTime <= DateUtil.getcurrentTime()) {
                                    pushOrderData(items, thisTime); //推送股票交易的预处理信息
                                    break;
                                }else {
                                    Thread.sleep(10);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error(e.getMessage(),e);
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(e.getMessage(),e);
        }
    }

    // static synchronized: the books change under the class lock, which their readers also take.
    private static synchronized void pushOrderData (String[] items,Long time)throws InterruptedException {
        try{
            JSONObject order = new JSONObject();
            order.put("c", items[4].trim());  //股票代码
            // BigDecimal keeps the price exact for the head comparisons below. A non-numeric field
            // throws NumberFormatException, which only run's per-line catch handles.
            order.put("p",new BigDecimal(items[5].trim()));  //委托价格
            order.put("t",DateUtil.getWholeLongTimeWithSeconds(time));  //日期（年、月、日）、时间戳（时、分、秒、毫秒）
            // Quantity is divided by 100, so 1500 becomes 15 and 150 becomes 1.5.
            order.put("v",new BigDecimal(items[6].trim()).divide(new BigDecimal(100)));  //委托数量
            order.put("id",Integer.parseInt(items[3].trim()));  //委托序号
            order.put("type",items[8].trim());  //委托类别
            // The order is queued before any matching, so it always precedes the trades it
            // triggers in the downstream queues. A copy is queued, since matching changes v of
            // the order kept in the book.
            ExtractDataTask.orderDataQueue.put((JSONObject) order.clone()); //将委托交易数据放到阻塞队列中
            //将委托交易数据归并到卖盘口数据中
            if("S".equals(items[8].trim())){
                // A missing or empty book is replaced by a one-entry array. Otherwise the order is
                // appended and the whole book is re-sorted: sell ascending, buy descending.
                JSONArray sellArray = DataProcessTask.sellMap.get(items[4].trim());
                if(null == sellArray || sellArray.isEmpty())
                {
                    DataProcessTask.sellMap.put(items[4].trim(),new JSONArray().fluentAdd(order));
                }
                else{
                    sellArray = sellArray.fluentAdd(order);
                    JsonUtil.sortJsonArray(sellArray,"asc");
                    DataProcessTask.sellMap.put(items[4].trim(),sellArray);
                }
            }
            //将委托交易数据归并到买盘口数据中
            if("B".equals(items[8].trim())){
                JSONArray buyArray = DataProcessTask.buyMap.get(items[4].trim());
                if(null == buyArray || buyArray.isEmpty()){
                    DataProcessTask.buyMap.put(items[4].trim(),new JSONArray().fluentAdd(order));
                }else{
                    buyArray = buyArray.fluentAdd(order);
                    JsonUtil.sortJsonArray(buyArray,"desc");
                    DataProcessTask.buyMap.put(items[4].trim(),buyArray);
                }
            }
            //买卖盘口中是否有数据出现交叉
            if(time >= DateUtil.getOpenTime() && !"0".equals(items[5].trim())){
                JSONArray sellArray = DataProcessTask.sellMap.get(items[4].trim());
                JSONArray buyArray = DataProcessTask.buyMap.get(items[4].trim());
                BigDecimal sellFirstPrice = sellArray!=null && !sellArray.isEmpty()?sellArray.getJSONObject(0).getBigDecimal("p"):null;
                BigDecimal buyFirstPrice = buyArray!=null && !buyArray.isEmpty()?buyArray.getJSONObject(0).getBigDecimal("p"):null;
                // Example: a sell head of 10.00 for 5 meets an incoming buy head of 10.20 for 8.
                // One trade of 5 is recorded at 10.20, the sell head is removed, the buy head
                // keeps 3, and the loop retries with the next sell head.
                while(null != sellFirstPrice && null != buyFirstPrice && sellFirstPrice.compareTo(buyFirstPrice) <=0 ) { //数据出现交叉
                    //比较第一条买盘口数据和第一条卖盘口数据，看是否能成交
                    BigDecimal sellFirstVolume = sellArray.getJSONObject(0).getBigDecimal("v");
                    int sellFirstId = sellArray.getJSONObject(0).getIntValue("id");
                    BigDecimal buyFirstVolume = buyArray.getJSONObject(0).getBigDecimal("v");
                    int buyFirstId = buyArray.getJSONObject(0).getIntValue("id");
                    // Every pass records a trade at the incoming line's price, for the volume the
                    // two heads match, with the two head ids.
                    buildTrade(items,time,sellFirstId,buyFirstId,sellFirstVolume.min(buyFirstVolume)); //将成交数据放到阻塞队列中
                    if(sellFirstVolume.compareTo(buyFirstVolume) == 0){
                        buyArray = buyArray.fluentRemove(0); //去掉买盘口第一条
                        sellArray = sellArray.fluentRemove(0); //去掉卖盘口第一条
                        sellFirstPrice = sellArray!=null && !sellArray.isEmpty()?sellArray.getJSONObject(0).getBigDecimal("p"):null;
                        buyFirstPrice = buyArray!=null && !buyArray.isEmpty()?buyArray.getJSONObject(0).getBigDecimal("p"):null;
                    } else if(buyFirstVolume.compareTo(sellFirstVolume) > 0){ //如果买家委托的量比较大，将剩余委托数量继续表示在其买盘口上
                        sellArray = sellArray.fluentRemove(0);
                        sellFirstPrice = sellArray!=null && !sellArray.isEmpty()?sellArray.getJSONObject(0).getBigDecimal("p"):null;
                        // fluentPut changes the head order object held in the book, so its
                        // remaining volume stays there for the next pass.
                        buyArray.getJSONObject(0).fluentPut("v",buyFirstVolume.subtract(sellFirstVolume));
                    } else if(buyFirstVolume.compareTo(sellFirstVolume) < 0){ //如果卖家委托的量比较大，将剩余委托数量继续表示在其卖盘口上
                        buyArray = buyArray.fluentRemove(0);
                        buyFirstPrice = buyArray!=null && !buyArray.isEmpty()?buyArray.getJSONObject(0).getBigDecimal("p"):null;
                        sellArray.getJSONObject(0).fluentPut("v",sellFirstVolume.subtract(buyFirstVolume));
                    }
                    // The sleep keeps the class lock, so every fill holds up the other book
                    // readers and writers by at least 5 ms.
                    Thread.sleep(5L);
                }
            }
        }catch (ParseException e){
            e.printStackTrace();
            logger.error(e.getMessage(),e);
        }
    }

    /**
     * The trade carries the incoming line's price rather than either head's price. f records which
     * side arrived: 0 for a sell, 1 for a buy. One of these always applies, because run passes
     * only S and B lines.
     */
    private static void buildTrade(String[] items,long time,int sellFirstId,int buyFirstId,BigDecimal volume)throws ParseException,InterruptedException{
        JSONObject trade = new JSONObject();
        trade.put("c",items[4].trim());
        trade.put("p",new BigDecimal(items[5].trim())); //当前委托的价格
        trade.put("t",DateUtil.getWholeLongTimeWithSeconds(time));
        trade.put("v",volume);  //成交数量
        trade.put("bid",buyFirstId);
        trade.put("sid",sellFirstId);
        if("S".equals(items[8].trim())){
            trade.put("f",0); //f=0，由卖出委托触发
        }else if("B".equals(items[8].trim())){
            trade.put("f",1); //f=1，由买入委托触发
        }
        // Type T is the value that the broadcast threads map to the trade key.
        trade.put("type","T");
        ExtractDataTask.tradeDataQueue.put(trade);


    }
}

/*
 * At start-up, lists the order folder and starts one StockOrderFetchThread for each .txt file,
 * passing the file name without its extension as the stock code. The two static queues hold order
 * and trade JSON that is shared between threads, and the tests wait for both to drain.
 */
package com.dranolor.smas.dataextract;

import com.alibaba.fastjson.JSONObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

/**
 * 启动时为委托目录中的每个股票文件启动一个生产者线程
 */
@Component
public class ExtractDataTask implements CommandLineRunner {
    private static Logger logger = LoggerFactory.getLogger(ExtractDataTask.class);

    public static BlockingQueue<JSONObject> orderDataQueue = new LinkedBlockingQueue<>(); //委托数据队列

    public static BlockingQueue<JSONObject> tradeDataQueue = new LinkedBlockingQueue<>(); //成交数据队列

    @Override
    public void run(String... args) {
        // The folder StockOrderFetchThread reads; each <code>.txt in it is one stock.
        try (Stream<Path> files = Files.list(Paths.get("/home/puser/tomcat/data/order/"))) {
            files.map(f -> f.getFileName().toString())
                    .filter(name -> name.endsWith(".txt"))
                    .forEach(name -> new StockOrderFetchThread(name.substring(0, name.length() - 4)).start());
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(e.getMessage(), e);
        }
    }
}

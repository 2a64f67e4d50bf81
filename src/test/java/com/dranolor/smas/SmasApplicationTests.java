/*
 * Starts the whole service on a random port against a real Redis, drives it through the order
 * folder, the in-memory books, the trade queue and the services, then reads back Redis lists and
 * WebSocket messages. Each test waits for the extraction queues to drain before and after it runs,
 * and then clears the test keys, so data from one test cannot leak into the next.
 */
package com.dranolor.smas;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dranolor.smas.dataextract.ExtractDataTask;
import com.dranolor.smas.dataextract.StockOrderFetchThread;
import com.dranolor.smas.dataprocess.DataProcessTask;
import com.dranolor.smas.dataprocess.service.TransactionDetailDataProcessService;
import com.dranolor.smas.utils.JsonUtil;

import java.math.BigDecimal;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.data.redis.core.StringRedisTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the service with its real threads and a real Redis. The replay through the start-up task
 * runs first. Test stock codes are 9900xx; their order files and Redis keys are removed.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SmasApplicationTests {
    /**
     * This must be the folder ExtractDataTask lists at start-up, or the file from writeReplayFile
     * is never picked up.
     */
    static final Path ORDER_DIR = Paths.get("/home/puser/tomcat/data/order");

    @LocalServerPort
    int port;

    @Autowired
    StringRedisTemplate redis;

    @Autowired
    TransactionDetailDataProcessService transactionDetailDataProcessService;

    /** Written before the service starts, so its start-up task replays it; the lines wait 15 s. */
    @BeforeAll
    static void writeReplayFile() throws Exception {
        // An open time of 0 lets matching happen whatever the wall-clock time. The replay and most
        // of the matchingRules cases rely on this.
        System.setProperty("smas.openTime", "0");
        // The time is in the order file's HHmmssSSS form and lies 15 s after now.
        long at = Long.parseLong(LocalTime.now().plusSeconds(15).format(DateTimeFormatter.ofPattern("HHmmssSSS")));
        // Buy 1 and sell 2 cross at 10.50 for 300, and buy 3 at 10.00 stays below the remaining
        // ask. The assertions expect volumes at one hundredth of the share counts, so 50000 shares
        // become v 500.
        writeOrders("990001", line(1, "990001", "10.50", "30000", "B", at), line(2, "990001", "10.50", "50000", "S", at),
                line(3, "990001", "10.00", "10000", "B", at));
    }

    @BeforeEach
    @AfterEach
    void removeTestData() throws Exception {
        // The test waits for both queues and then 500 ms more to give the processing threads time
        // to finish their Redis writes, so the delete does not race with late writes.
        await(() -> ExtractDataTask.orderDataQueue.isEmpty() && ExtractDataTask.tradeDataQueue.isEmpty());
        Thread.sleep(500);
        // Keys are type:code, so this pattern removes only the records of stocks 9900xx.
        redis.delete(redis.keys("*:9900*"));
    }

    @Test
    @Order(1)
    void subscriberGetsReplayedOrdersTradeAndBook() throws Exception {
        List<String> subscribed = new CopyOnWriteArrayList<>();
        List<String> other = new CopyOnWriteArrayList<>();
        Session a = connect("990001", subscribed);
        // Session b subscribes to a code with no data, and the last assertion checks that it
        // receives nothing.
        Session b = connect("990009", other);
        // the last order trades nothing, and it and the book after it are still pushed
        String book = "{\"buyDetail\":[{\"p\":10.00,\"v\":100}],\"sellDetail\":[{\"p\":10.50,\"v\":200}]}";
        // Waits for both the final book snapshot and the order message for buy 3.
        await(() -> subscribed.contains(book) && message(subscribed, "buy", 3) != null);
        a.close();
        b.close();
        // The file is deleted after the sessions close so that it does not feed later runs of the
        // service.
        Files.delete(ORDER_DIR.resolve("990001.txt"));

        // The sell order's own message carries its full 500, while the trade checked below carries
        // only the 300 that was matched.
        assertEquals(0, new BigDecimal("500").compareTo(message(subscribed, "sell", 2).getBigDecimal("v")));
        // The first message containing "trade" is the only match in this replay: sell 2 against
        // buy 1.
        JSONObject trade = JSON.parseObject(subscribed.stream().filter(m -> m.contains("trade")).findFirst().get()).getJSONObject("trade");
        assertEquals(2, trade.getIntValue("sid"));
        assertEquals(1, trade.getIntValue("bid"));
        assertEquals(0, trade.getIntValue("f"));
        // the matched volume, not the incoming sell's 500
        assertEquals(0, new BigDecimal("300").compareTo(trade.getBigDecimal("v")));
        // CopyOnWriteArrayList lets this read happen safely while the client thread may still be
        // appending.
        assertTrue(other.isEmpty());
    }

    @Test
    @Order(2)
    void matchingRules() throws Exception {
        // partial fill: the rest stays on the larger head
        replay("990002", line(1, "990002", "10.00", "50000", "S", 1000), line(2, "990002", "10.20", "30000", "B", 1000));
        assertEquals("[{\"p\":10.00,\"v\":200}]", levels(DataProcessTask.sellMap.get("990002")));
        assertTrue(DataProcessTask.buyMap.get("990002").isEmpty());
        // price "0" does not match
        replay("990003", line(1, "990003", "10.00", "10000", "B", 1000), line(2, "990003", "0", "10000", "S", 1000));
        // Price 0 leaves both orders resting, one on each side.
        assertEquals(1, DataProcessTask.sellMap.get("990003").size());
        assertEquals(1, DataProcessTask.buyMap.get("990003").size());
        // a short line and another category are skipped
        replay("990004", "1\tx\tx\t1\t990004\t10.00\t10000\t0\tS", line(2, "990004", "10.00", "10000", "C", 1000));
        assertTrue(DataProcessTask.sellMap.get("990004") == null && DataProcessTask.buyMap.get("990004") == null);
        // no match before the open time
        System.clearProperty("smas.openTime");
        try {
            replay("990005", line(1, "990005", "10.00", "10000", "S", 1000), line(2, "990005", "10.00", "10000", "B", 1000));
        } finally {
            System.setProperty("smas.openTime", "0");
        }
        assertEquals(1, DataProcessTask.sellMap.get("990005").size());
        assertEquals(1, DataProcessTask.buyMap.get("990005").size());
    }

    @Test
    @Order(3)
    void tradesGiveLinesDetailsRestoreAndStream() throws Exception {
        String code = "990010";
        // The books are seeded directly so that the trade services find orders 21 and 22, which
        // trade() names as sid and bid.
        DataProcessTask.sellMap.put(code, new JSONArray().fluentAdd(order(21, "10", "20")));
        DataProcessTask.buyMap.put(code, new JSONArray().fluentAdd(order(22, "10", "20")));
        // t is yyyyMMddHHmmss. The first two trades share one minute, and the third falls in the
        // next minute of the same day.
        ExtractDataTask.tradeDataQueue.add(trade(code, 20261217100001L, "10", "3", 1));
        ExtractDataTask.tradeDataQueue.add(trade(code, 20261217100001L, "11", "2", 1));
        ExtractDataTask.tradeDataQueue.add(trade(code, 20261217100105L, "9", "4", 1));
        // Two distinct t values give two stream records, and the test takes that as the sign that
        // all three trades have been processed.
        await(() -> redis.opsForList().size("trade_stream:" + code) == 2);

        List<JSONObject> minute = records("minute_line:" + code);
        assertEquals(2, minute.size());
        // The first minute has open 10, high 11, low 10, close 11 and volume 3 + 2 = 5.
        assertLine(minute.get(0), 202612171000L, "10", "11", "10", "11", "5");
        assertLine(minute.get(1), 202612171001L, "9", "9", "9", "9", "4");
        List<JSONObject> day = records("day_line:" + code);
        assertEquals(1, day.size());
        // One day record covers all three trades: high 11, low and close 9, volume 3 + 2 + 4 = 9.
        assertLine(day.get(0), 20261217L, "10", "11", "9", "9", "9");
        List<JSONObject> detail = records("trade_dtl:" + code);
        assertEquals(2, detail.size());
        // The first detail record groups the two trades at the first t, and vpm is their volume
        // sum.
        assertEquals(0, new BigDecimal("5").compareTo(detail.get(0).getBigDecimal("vpm")));
        assertEquals(2, detail.get(0).getJSONArray("dtl").size());
        // Restore keeps one record per trade, while stock_detail keeps one per distinct t because
        // a snapshot with the same t replaces the tail.
        assertEquals(3, records("trade_restore:" + code).size());
        assertEquals(2, records("stock_detail:" + code).size());
        // Each f 1 trade adds a trade entry and one delete entry for the sell, giving 3 × 2 = 6.
        assertEquals(6, records("trade_stream:" + code).stream().mapToInt(r -> r.getJSONArray("dtl").size()).sum());
    }

    @Test
    @Order(4)
    void transactionDetailRules() {
        String code = "990011";
        // ty 1 for f 0 and 2 otherwise; lf 1 from a volume of 100
        transactionDetailDataProcessService.processTransactionDetailData(code, trade(code, 1L, "10", "99", 0));
        transactionDetailDataProcessService.processTransactionDetailData(code, trade(code, 2L, "10", "100", 2));
        List<JSONObject> detail = records("trade_dtl:" + code);
        assertEquals(JSON.parseObject("{\"tpp\":10,\"tv\":99,\"ty\":1,\"lf\":0}"), detail.get(0).getJSONArray("dtl").get(0));
        assertEquals(JSON.parseObject("{\"tpp\":10,\"tv\":100,\"ty\":2,\"lf\":1}"), detail.get(1).getJSONArray("dtl").get(0));

        // the sides of trade_restore for f 0, 1 and 2
        for (int f = 0; f <= 2; f++) {
            // This writes three restore records at the same t, one each for f 0, 1 and 2, and they
            // read back in that order.
            transactionDetailDataProcessService.processTransactionRestoreData(code, trade(code, 1L, "10", "300", f));
        }
        List<JSONObject> restore = records("trade_restore:" + code);
        // For f 0, pb and as hold the volume and ab and ps hold -1. For f 1 these are swapped, and
        // f 2 keeps only tv.
        assertEquals(JSON.parseObject("{\"ab\":-1,\"as\":300,\"pb\":300,\"ps\":-1,\"tv\":300}"), restore.get(0).getJSONArray("dtl").get(0));
        assertEquals(JSON.parseObject("{\"ab\":300,\"as\":-1,\"pb\":-1,\"ps\":300,\"tv\":300}"), restore.get(1).getJSONArray("dtl").get(0));
        assertEquals(JSON.parseObject("{\"tv\":300}"), restore.get(2).getJSONArray("dtl").get(0));

        // the delete entries carry the order's own volume: f 0 the buy (tty 5), f 1 the sell (6), f 2 both (3, 4)
        DataProcessTask.sellMap.put(code, new JSONArray().fluentAdd(order(21, "10", "500")));
        DataProcessTask.buyMap.put(code, new JSONArray().fluentAdd(order(22, "10", "400")));
        transactionDetailDataProcessService.processTransactionStreamData(code, trade(code, 10L, "10", "300", 0));
        transactionDetailDataProcessService.processTransactionStreamData(code, trade(code, 11L, "10", "300", 1));
        transactionDetailDataProcessService.processTransactionStreamData(code, trade(code, 12L, "10", "300", 2));
        List<String> deletes = records("trade_stream:" + code).stream()
                .flatMap(r -> r.getJSONArray("dtl").toJavaList(JSONObject.class).stream())
                .map(e -> e.getIntValue("tc") + "/" + e.getIntValue("tty") + "/" + e.getBigDecimal("tv"))
                .collect(Collectors.toList());
        // Each entry reads as tc/tty/tv. Each trade writes a tc 1 entry with 300, then tc -1
        // entries with 400 for the buy or 500 for the sell. The trade entries' tty runs 4, 3 and 7
        // for f 0, 1 and 2.
        assertEquals(List.of("1/4/300", "-1/5/400", "1/3/300", "-1/6/500", "1/7/300", "-1/3/400", "-1/4/500"), deletes);

        // a record that holds only t, from a type other than S, B or T, takes the next entry at t
        transactionDetailDataProcessService.processTransactionStreamData(code, order(23, "10", "5").fluentPut("t", 13L).fluentPut("type", "X"));
        transactionDetailDataProcessService.processTransactionStreamData(code, order(23, "10", "5").fluentPut("t", 13L).fluentPut("type", "S"));
        assertEquals(1, records("trade_stream:" + code).get(3).getJSONArray("dtl").size());
    }

    private Session connect(String codes, List<String> messages) throws Exception {
        Session session = ContainerProvider.getWebSocketContainer().connectToServer(new Endpoint() {
            @Override
            public void onOpen(Session session, EndpointConfig config) {
                // Each text frame received is appended to the thread-safe list the test polls.
                session.addMessageHandler(String.class, (MessageHandler.Whole<String>) messages::add);
            }
        }, ClientEndpointConfig.Builder.create().build(), URI.create("ws://localhost:" + port + "/websocket"));
        // The first message sets this client's subscription, which is a single code here.
        session.getBasicRemote().sendText(codes);
        return session;
    }

    private static JSONObject message(List<String> messages, String kind, int id) {
        // Messages without the kind key map to null and are skipped. The method returns null when
        // nothing matches, so a call inside await keeps polling.
        return messages.stream().map(m -> JSON.parseObject(m).getJSONObject(kind))
                .filter(o -> o != null && o.getIntValue("id") == id).findFirst().orElse(null);
    }

    private static void replay(String code, String... lines) throws Exception {
        writeOrders(code, lines);
        // Calling run rather than start executes the replay synchronously on the test thread.
        new StockOrderFetchThread(code).run();
        Files.delete(ORDER_DIR.resolve(code + ".txt"));
    }

    private static void writeOrders(String code, String... lines) throws Exception {
        Files.createDirectories(ORDER_DIR);
        Files.write(ORDER_DIR.resolve(code + ".txt"), List.of(lines));
    }

    private static String line(int id, String code, String price, String shares, String type, long time) {
        // Writes twelve tab-separated fields: the fourth is the order id, followed by code, price,
        // share count, a fixed 0, type and the HHmmssSSS time.
        return String.join("\t", "1", "x", "x", String.valueOf(id), code, price, shares, "0", type, String.valueOf(time), "0", "x");
    }

    private static String levels(JSONArray book) {
        // Merges the book per price so it can be compared with level JSON such as
        // [{"p":10.00,"v":200}].
        return JsonUtil.combineJSONArray(book).toJSONString();
    }

    private static JSONObject order(int id, String price, String volume) {
        return new JSONObject().fluentPut("id", id).fluentPut("p", new BigDecimal(price)).fluentPut("v", new BigDecimal(volume));
    }

    private static JSONObject trade(String code, long t, String price, String volume, int f) {
        // Every trade links sell 21 and buy 22, the ids the books are seeded with, and has type T.
        return new JSONObject().fluentPut("c", code).fluentPut("t", t).fluentPut("p", new BigDecimal(price))
                .fluentPut("v", new BigDecimal(volume)).fluentPut("bid", 22).fluentPut("sid", 21).fluentPut("f", f).fluentPut("type", "T");
    }

    private List<JSONObject> records(String key) {
        // A range from 0 to -1 reads the whole list in push order, oldest first.
        return redis.opsForList().range(key, 0, -1).stream().map(JSON::parseObject).collect(Collectors.toList());
    }

    private static void assertLine(JSONObject line, long t, String o, String h, String l, String c, String v) {
        assertEquals(t, line.getLongValue("t"));
        String[] expected = {o, h, l, c, v};
        String[] keys = {"o", "h", "l", "c", "v"};
        for (int i = 0; i < keys.length; i++) {
            // compareTo makes 10 and 10.00 equal. The failure message names the field and the
            // record.
            assertEquals(0, new BigDecimal(expected[i]).compareTo(line.getBigDecimal(keys[i])), keys[i] + " of " + line);
        }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 50 ms up to 1200 times, about 60 s, then fails if the condition still does
        // not hold.
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }
}

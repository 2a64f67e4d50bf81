/*
 * Unit tests for JsonUtil and DateUtil that need neither Spring nor Redis. They build order
 * objects {id, p, v} and check results by concatenated ids or by numeric values.
 */
package com.dranolor.smas.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UtilsTest {

    private static JSONObject order(int id, String price, String volume) {
        return new JSONObject().fluentPut("id", id).fluentPut("p", new BigDecimal(price)).fluentPut("v", new BigDecimal(volume));
    }

    /**
     * Concatenates the ids so the order of a whole array can be checked as one string, such as
     * 2134.
     */
    private static String ids(JSONArray array) {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < array.size(); i++) {
            ids.append(array.getJSONObject(i).getIntValue("id"));
        }
        return ids.toString();
    }

    @Test
    void sortKeepsArrivalOrderAtOnePrice() {
        JSONArray book = new JSONArray().fluentAdd(order(1, "10.5", "1")).fluentAdd(order(2, "10", "1"))
                .fluentAdd(order(3, "10.50", "1")).fluentAdd(order(4, "11", "1"));
        JsonUtil.sortJsonArray(book, "asc");
        // 10 comes first, then 10.5 and 10.50 as equal prices in arrival order 1 and 3, then 11.
        assertEquals("2134", ids(book));
        JsonUtil.sortJsonArray(book, "desc");
        // Descending keeps 1 before 3, the order they had after the ascending sort, which shows
        // the sort is stable.
        assertEquals("4132", ids(book));
    }

    @Test
    void combineSumsEachPriceAndTakesNull() {
        JSONArray book = new JSONArray().fluentAdd(order(1, "10.5", "3")).fluentAdd(order(2, "10.50", "2"))
                .fluentAdd(order(3, "11", "4"));
        JSONArray levels = JsonUtil.combineJSONArray(book);
        assertEquals(2, levels.size());
        // 10.5 and 10.50 merge into one level of 3 + 2. The level for 11 follows with 4.
        assertEquals(0, new BigDecimal("5").compareTo(levels.getJSONObject(0).getBigDecimal("v")));
        assertEquals(0, new BigDecimal("4").compareTo(levels.getJSONObject(1).getBigDecimal("v")));
        // The input array still holds all three orders, so merging did not change it.
        assertEquals(3, book.size());
        assertTrue(JsonUtil.combineJSONArray(null).isEmpty());
    }

    @Test
    void timesTakeTheOrderFileForm() throws Exception {
        String today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        // 93005123 is 09:30:05.123, and the milliseconds are dropped.
        assertEquals(Long.parseLong(today + "093005"), DateUtil.getWholeLongTimeWithSeconds(93005123L));
        // 1000 pads to 000001000, which is one second past midnight.
        assertEquals(Long.parseLong(today + "000001"), DateUtil.getWholeLongTimeWithSeconds(1000L));
        long now = DateUtil.getcurrentTime();
        // now % 100000 / 1000 takes the ss digits of HHmmssSSS, which must be below 60.
        assertTrue(now >= 0 && now <= 235959999 && now % 100000 / 1000 < 60, String.valueOf(now));
    }
}

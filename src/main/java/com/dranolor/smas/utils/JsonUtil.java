/*
 * Helpers over fastjson objects for the order books: an emptiness check that treats null as empty,
 * a stable sort by price, and a merge of orders into one level per price.
 */
package com.dranolor.smas.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Comparator;

public class JsonUtil {

    public static boolean isJsonObjectEmpty(JSONObject object) {
        return null == object || object.isEmpty();
    }

    /**
     * 按价格 p 排序，"asc" 升序，"desc" 降序；排序稳定，同价委托保持到达顺序
     */
    public static void sortJsonArray(JSONArray array, String order) {
        // getBigDecimal values compare numerically, so 10.5 and 10.50 sort as equal. An entry
        // without p yields a null key and throws NullPointerException during the sort.
        Comparator<Object> byPrice = Comparator.comparing(o -> ((JSONObject) o).getBigDecimal("p"));
        array.sort("desc".equals(order) ? byPrice.reversed() : byPrice);
    }

    /**
     * 合并同价委托：每个价格一条 {p, v}，v 为该价格的委托量之和
     */
    public static JSONArray combineJSONArray(JSONArray array) {
        JSONArray levels = new JSONArray();
        if (null == array) {
            return levels;
        }
        // Levels keep the order in which each price first appears in the input.
        for (int i = 0; i < array.size(); i++) {
            BigDecimal price = array.getJSONObject(i).getBigDecimal("p");
            BigDecimal volume = array.getJSONObject(i).getBigDecimal("v");
            JSONObject level = null;
            for (int j = 0; j < levels.size() && null == level; j++) {
                // compareTo is used rather than equals so that 10.5 and 10.50 join one level,
                // because BigDecimal.equals also compares scale.
                if (levels.getJSONObject(j).getBigDecimal("p").compareTo(price) == 0) {
                    level = levels.getJSONObject(j);
                }
            }
            if (null == level) {
                // A new level takes the order's own BigDecimal values. Later additions replace v
                // with a new sum, so the input orders are left unchanged.
                levels.add(new JSONObject().fluentPut("p", price).fluentPut("v", volume));
            } else {
                level.put("v", level.getBigDecimal("v").add(volume));
            }
        }
        return levels;
    }
}

/*
 * Stateless singleton that joins a type and a stock code with a colon. For example,
 * generateKey("day_line", "600000") gives day_line:600000.
 */
package com.dranolor.smas.utils;

/**
 * 生成 Redis 键：类型:股票代码
 */
public class GenerateKeyFactory {
    private static final GenerateKeyFactory instance = new GenerateKeyFactory();

    private GenerateKeyFactory() {}

    public static GenerateKeyFactory getInstance() {
        return instance;
    }

    public String generateKey(String type, String stockNo) {
        return type + ":" + stockNo;
    }
}

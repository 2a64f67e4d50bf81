/*
 * Thin wrapper over a StringRedisTemplate list that is used as a stack of time-ordered records:
 * values are pushed on the right, and the rightmost element is read or popped.
 */
package com.dranolor.smas.utils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

@Component
public class RedisUtil {

    @Autowired
    private StringRedisTemplate redisTemplate;

    /**
     * 追加到列表尾部
     */
    public void listSet(String key, String value) {
        redisTemplate.opsForList().rightPush(key, value);
    }

    public String listGetLast(String key) {
        // Index -1 is the last element. The template returns null for a missing key, which
        // CommonService treats as having no tail.
        return redisTemplate.opsForList().index(key, -1);
    }

    public String listRemoveLast(String key) {
        return redisTemplate.opsForList().rightPop(key);
    }
}

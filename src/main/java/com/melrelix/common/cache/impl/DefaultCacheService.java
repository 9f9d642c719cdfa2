/*
 * Implements CacheService on Redis through a Jedis connection pool and stores values as strings:
 * plain strings unchanged, other objects as Gson JSON. Every key is namespaced as prefix:key
 * before use. Each operation borrows a pooled connection, returns it when done, and catches any
 * Throwable, logging it instead of propagating it; a failed read then yields null, and a failed
 * exist yields false. Writes that pair a value with an expiry are queued in a pipelined MULTI/EXEC
 * transaction, so the value and its TTL take effect together.
 */
package com.melrelix.common.cache.impl;

import com.google.gson.Gson;
import com.melrelix.common.cache.CacheService;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.Pipeline;

public class DefaultCacheService implements CacheService {

    private final Logger logger = LoggerFactory.getLogger(DefaultCacheService.class);

    private final Gson gson = new Gson();

    private final String prefix;
    private final JedisPool jedisPool;

    public DefaultCacheService(String prefix, JedisPool jedisPool) {
        this.prefix = prefix;
        this.jedisPool = jedisPool;
    }

    /**
     * Example: prefix "user" and key "42" give "user:42".
     */
    private String addPrefix(String key) {
        return String.format("%s:%s", prefix, key);
    }


    @Override
    public <T> T find(String key, Class<T> clazz) {
        // The argument checks sit outside the try, so their IllegalArgumentException reaches the
        // caller, while Redis and parse failures are only logged.
        Assert.notNull(key);
        Assert.notNull(clazz);

        T cacheData = null;
        try (Jedis jedis = jedisPool.getResource()) {
            key = addPrefix(key);
            final String result = jedis.get(key);
            // get returns null for an absent key; an empty stored string is also treated as a miss
            // and is not deserialized.
            if (StringUtils.isNotEmpty(result)) {
                cacheData = deserialize(result, clazz);
            }
        } catch (Throwable ex) {
            logger.error("获取缓存数据失败:", ex);
        }

        return cacheData;
    }

    @Override
    public <T> void add(String key, T data) {

        Assert.isTrue(StringUtils.isNotEmpty(key));
        Assert.notNull(data);

        add(key, data, EXPIRE);
    }

    @Override
    public <T> void add(String key, T data, int seconds) {

        Assert.isTrue(StringUtils.isNotEmpty(key));
        Assert.notNull(data);

        try (Jedis jedis = jedisPool.getResource()) {

            key = addPrefix(key);
            final Pipeline pipeline = jedis.pipelined();

            // Inside MULTI, SET and EXPIRE run together at EXEC, so no client sees the new value
            // without its TTL.
            pipeline.multi();
            String cacheJSON = serialize(data);
            pipeline.set(key, cacheJSON);

            // A zero or negative value leaves the key without expiry, so FOREVER (0) stores the
            // value permanently.
            if (seconds > 0) {
                pipeline.expire(key, seconds);
            }

            logger.info("设置缓存完成,key:{},return:{}", key, cacheJSON);
            pipeline.exec();

        } catch (Throwable ex) {
            logger.error("设置缓存数据失败:", ex);
        }
    }

    @Override
    public void remove(String key) {
        Assert.isTrue(StringUtils.isNotEmpty(key));
        // Closes the connection in finally instead of using try-with-resources, so a failure while
        // closing is logged rather than thrown.
        final Jedis jedis = jedisPool.getResource();
        try {
            key = addPrefix(key);
            // del returns the number of keys removed: 1 if the entry existed, 0 otherwise.
            long result = jedis.del(key);
            logger.info("删除缓存完成,key:{},return:{}", key, result);
        } catch (Throwable ex) {
            logger.error("删除缓存数据失败:", ex);
        } finally {
            try {
                jedis.close();
            } catch (Throwable ex) {
                logger.error("删除缓存数据失败:", ex);
            }
        }
    }

    @Override
    public <T> void refresh(String key, T data, Integer seconds) {
        Assert.isTrue(StringUtils.isNotEmpty(key));
        Assert.notNull(data);

        try (Jedis jedis = jedisPool.getResource()) {

            key = addPrefix(key);
            final Pipeline pipeline = jedis.pipelined();

            pipeline.multi();
            // The delete and the rewrite run in one transaction, so readers see either the old
            // value or the new one.
            pipeline.del(key);

            String cacheJSON = serialize(data);
            pipeline.set(key, cacheJSON);

            // Unlike add, only exactly FOREVER (0) skips the expiry here; a negative value is
            // still sent to EXPIRE.
            if (!seconds.equals(FOREVER)) {
                pipeline.expire(key, seconds);
            }

            pipeline.exec();

            logger.info("刷新缓存完成,key:{},return:{}", key, cacheJSON);
        } catch (Throwable ex) {
            logger.error("刷新缓存失败:", ex);
        }

    }

    @Override
    public void expire(String key, Integer seconds) {
        Assert.isTrue(StringUtils.isNotEmpty(key));
        Assert.notNull(seconds);

        try (Jedis jedis = jedisPool.getResource()) {
            key = addPrefix(key);
            // Resets the TTL of an existing key; a missing key is left absent.
            jedis.expire(key, seconds);
            logger.info("设置缓存过期时间完成,key:{},return:{}", key, seconds);
        } catch (Throwable ex) {
            logger.error("设置缓存过期时间失败:", ex);
        }
    }

    @Override
    public Boolean exist(String key) {

        Assert.isTrue(StringUtils.isNotEmpty(key));
        try (final Jedis jedis = jedisPool.getResource()) {
            key = addPrefix(key);
            return jedis.exists(key);
        } catch (Throwable ex) {
            logger.error("检查缓存是否存在失败:", ex);
        }
        // Reached only when the lookup threw, so a Redis failure reads as the key being absent.
        return Boolean.FALSE;
    }

    @SuppressWarnings("unchecked")
    private <T> String serialize(T data) {

        if (data.getClass().isPrimitive()) {
            return data.toString();
        } else if (data instanceof String) {
            return (String) data;
        }

        return gson.toJson(data);
    }

    @SuppressWarnings("unchecked")
    private <T> T deserialize(String data, Class<T> clazz) {

        Assert.isTrue(StringUtils.isNotEmpty(data));
        Assert.notNull(clazz);

        // String data is returned unparsed because serialize wrote it without JSON quoting; every
        // other type is parsed as JSON, for example "42" into Integer 42.
        if (clazz == String.class) {
            return (T) data;
        }

        return gson.fromJson(data, clazz);
    }
}

/*
 * Exercises DefaultCacheService directly against Redis, without Spring or the aspect. The prefix
 * test makes every key appear as test: followed by the given key. A raw Jedis connection reads
 * back the stored strings and TTLs, and cleanUp deletes test:k after each test.
 */
package com.melrelix.common.cache.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrelix.common.cache.CacheService;
import com.melrelix.common.example.CacheExample.Book;
import com.melrelix.common.example.CacheExample.Config;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.exceptions.JedisException;

class DefaultCacheServiceTest {

    /**
     * The pool is static, so one pool serves all tests, and it comes from the example Config, so
     * the same REDIS_HOST and REDIS_PORT apply.
     */
    private static final JedisPool POOL = new Config().jedisPool();

    private final CacheService cache = new DefaultCacheService("test", POOL);
    private final Jedis jedis = POOL.getResource();

    @AfterEach
    void cleanUp() {
        jedis.del("test:k");
        jedis.close();
    }

    @Test
    void addStoresJsonUnderPrefixedKeyAndFindReadsItBack() {
        Book book = new Book("978-1", "Dune");
        cache.add("k", book);
        assertEquals("{\"isbn\":\"978-1\",\"title\":\"Dune\"}", jedis.get("test:k"));
        // add without a lifetime gives about an hour, so the TTL is just under 3600.
        assertTrue(jedis.ttl("test:k") > 3590);
        assertEquals(book, cache.find("k", Book.class));
        assertNull(cache.find("absent", Book.class));

        cache.add("k", book, 0);
        // A lifetime of 0 stores the value with no expiry, which Redis reports as a TTL of -1.
        assertEquals(-1, jedis.ttl("test:k"));
    }

    @Test
    void stringIsStoredAndReadBackAsItIs() {
        cache.add("k", "hello world");
        // Strings are stored as they are, not as quoted JSON.
        assertEquals("hello world", jedis.get("test:k"));
        assertEquals("hello world", cache.find("k", String.class));
    }

    @Test
    void existTellsWhetherTheKeyIsStored() {
        cache.add("k", "v");
        assertTrue(cache.exist("k"));
        assertFalse(cache.exist("absent"));
    }

    @Test
    void removeDeletesTheEntry() {
        cache.add("k", "v");
        cache.remove("k");
        assertFalse(jedis.exists("test:k"));
    }

    @Test
    void expireSetsTheLifetime() {
        cache.add("k", "v", 0);
        cache.expire("k", 100);
        assertTrue(jedis.ttl("test:k") > 90);
    }

    @Test
    void refreshOverwritesAndForeverLeavesNoExpiry() {
        cache.add("k", "old");
        cache.refresh("k", "new", CacheService.FOREVER);
        assertEquals("new", jedis.get("test:k"));
        // FOREVER also leaves no expiry, and the next refresh with 50 sets a lifetime again.
        assertEquals(-1, jedis.ttl("test:k"));

        cache.refresh("k", "newer", 50);
        assertEquals("newer", jedis.get("test:k"));
        assertTrue(jedis.ttl("test:k") > 40);
    }

    @Test
    void malformedJsonIsAMiss() {
        jedis.set("test:k", "{broken");
        // The stored text cannot be parsed into a Book, so find reports a miss instead of
        // throwing.
        assertNull(cache.find("k", Book.class));
    }

    @Test
    void redisErrorsAreSwallowedExceptByRemove() {
        // No Redis listens on port 1, so every command fails. add, find and exist hide the error,
        // while remove lets it through.
        try (JedisPool down = new JedisPool("localhost", 1)) {
            CacheService cache = new DefaultCacheService("test", down);
            cache.add("k", "v");
            assertNull(cache.find("k", String.class));
            assertFalse(cache.exist("k"));
            assertThrows(JedisException.class, () -> cache.remove("k"));
        }
    }
}

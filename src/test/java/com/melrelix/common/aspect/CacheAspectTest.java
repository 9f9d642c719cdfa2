/*
 * Drives the @Cache aspect through a Spring context built from the example Config plus the Shelf
 * bean, and checks the raw strings and TTLs that land in Redis under the example prefix. Library
 * and Shelf are proxied beans, so their calls pass through the aspect, while the direct Jedis
 * connection reads and writes Redis around it.
 */
package com.melrelix.common.aspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrelix.common.cache.CacheService;
import com.melrelix.common.example.CacheExample.Book;
import com.melrelix.common.example.CacheExample.Config;
import com.melrelix.common.example.CacheExample.Library;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

class CacheAspectTest {

    /**
     * Registered as a bean next to Config so the aspect proxies it; its String, long and Object
     * parameters show how a key is taken from arguments that are not Book records.
     */
    public static class Shelf {

        /**
         * Counts how often a method body really runs; it is static and outlives each context, so
         * every test zeroes it first.
         */
        static int finds;

        @Cache
        public String findLabel(String id) {
            finds++;
            return "Ada Lovelace (" + id + ")";
        }

        @Cache
        public String findShelf(long id) {
            finds++;
            return "Shelf " + id;
        }

        @Cache
        public void addItem(Object item) {
        }
    }

    private static final String ISBN = "978-0";
    private static final String KEY = "example:" + ISBN;

    /**
     * JUnit makes a new instance for each test method, so every test gets a fresh context, and
     * cleanUp closes it.
     */
    private final AnnotationConfigApplicationContext context =
            new AnnotationConfigApplicationContext(Config.class, Shelf.class);
    private final Library library = context.getBean(Library.class);
    private final CacheService cacheService = context.getBean(CacheService.class);
    private final Jedis jedis = context.getBean(JedisPool.class).getResource();

    @AfterEach
    void cleanUp() {
        // The connection is closed before the context, because closing the context shuts down the
        // pool that owns the connection.
        jedis.del(KEY);
        jedis.close();
        context.close();
    }

    @Test
    void findMissCallsTheMethodAndCachesItsResult() {
        library.addBook(new Book(ISBN, "Dune"));
        // addBook has just cached the book, so deleting the entry makes the next findBook a miss
        // that must run the method.
        jedis.del(KEY);
        assertEquals(new Book(ISBN, "Dune"), library.findBook(ISBN));
        assertEquals("{\"isbn\":\"978-0\",\"title\":\"Dune\"}", jedis.get(KEY));
    }

    @Test
    void findHitSkipsTheMethodAndResetsTheLifetime() {
        // The library holds no such book, so calling the method would give null.
        cacheService.add(ISBN, new Book(ISBN, "Dune"), 10);
        assertEquals(new Book(ISBN, "Dune"), library.findBook(ISBN));
        // The entry was stored with a 10-second lifetime, so a TTL above 3590 shows that the hit
        // reset it to about an hour.
        assertTrue(jedis.ttl(KEY) > 3590);
    }

    @Test
    void findOfAStringResultIsServedFromTheCache() {
        Shelf shelf = context.getBean(Shelf.class);
        Shelf.finds = 0;
        assertEquals("Ada Lovelace (978-0)", shelf.findLabel(ISBN));
        assertEquals("Ada Lovelace (978-0)", shelf.findLabel(ISBN));
        assertEquals(1, Shelf.finds);
    }

    @Test
    void boxedNumberArgumentIsTheKey() {
        Shelf shelf = context.getBean(Shelf.class);
        Shelf.finds = 0;
        assertEquals("Shelf 7", shelf.findShelf(7));
        assertEquals("Shelf 7", shelf.findShelf(7));
        assertEquals(1, Shelf.finds);
        shelf.addItem(7L);
        // addItem returns nothing, so the stored value is the argument 7L itself, written as 7
        // under its own key.
        assertEquals("7", jedis.get("example:7"));
        jedis.del("example:7");
    }

    @Test
    void findOfANullResultFailsAndCachesNothing() {
        assertThrows(IllegalArgumentException.class, () -> library.findBook(ISBN));
        assertFalse(jedis.exists(KEY));
    }

    @Test
    void argumentWithoutKeyBypassesFindAndFailsAdd() {
        // An empty isbn yields no key, so findBook runs without the cache and its null comes back
        // without the failure seen for a real key.
        assertNull(library.findBook(""));
        Shelf shelf = context.getBean(Shelf.class);
        assertThrows(IllegalArgumentException.class, () -> shelf.addItem(new Object()));
    }

    @Test
    void addStoresTheArgumentUnlessTheMethodThrows() {
        library.addBook(new Book(ISBN, "Dune"));
        assertEquals("{\"isbn\":\"978-0\",\"title\":\"Dune\"}", jedis.get(KEY));
        assertThrows(IllegalStateException.class, () -> library.addBook(new Book(ISBN, "Emma")));
        assertEquals("{\"isbn\":\"978-0\",\"title\":\"Dune\"}", jedis.get(KEY));
    }

    @Test
    void removeDeletesTheEntry() {
        library.addBook(new Book(ISBN, "Dune"));
        library.removeBook(ISBN);
        assertFalse(jedis.exists(KEY));
    }

    @Test
    void alterOverwritesWithAnHourLifetime() {
        // The entry is stored with no expiry first, so the TTL checked below can only have been
        // set by alterBook.
        cacheService.add(ISBN, new Book(ISBN, "Dune"), CacheService.FOREVER);
        library.alterBook(new Book(ISBN, "Emma"));
        assertEquals("{\"isbn\":\"978-0\",\"title\":\"Emma\"}", jedis.get(KEY));
        assertTrue(jedis.ttl(KEY) > 3590);
    }
}

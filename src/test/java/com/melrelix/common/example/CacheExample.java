/*
 * Library is the service the aspect works on: its four @Cache methods take either an isbn string
 * or a Book whose isbn supplies the key. Config builds the JedisPool, a DefaultCacheService with
 * the prefix example, and the aspect. @EnableAspectJAutoProxy makes the Library bean a proxy. main
 * runs add, find, alter and remove in that order and prints the Redis value or TTL after each
 * call.
 */
package com.melrelix.common.example;

import com.melrelix.common.aspect.Cache;
import com.melrelix.common.aspect.CacheAspect;
import com.melrelix.common.aspect.Identifier;
import com.melrelix.common.cache.CacheService;
import com.melrelix.common.cache.impl.DefaultCacheService;

import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * Wires the cache as a Spring user does and calls a small @Cache service on an isbn and a title
 * given on the command line. Redis is found at REDIS_HOST and REDIS_PORT (localhost:6379).
 */
public class CacheExample {

    public record Book(@Identifier String isbn, String title) {
    }

    public static class Library {

        /**
         * This map is the store behind the cache; a miss reads it, so an isbn that was never added
         * gives null.
         */
        private final Map<String, Book> books = new HashMap<>();

        @Cache
        public Book findBook(String isbn) {
            return books.get(isbn);
        }

        @Cache
        public void addBook(Book book) {
            // putIfAbsent makes a second add of the same isbn fail and leaves the Book already
            // stored in place.
            if (books.putIfAbsent(book.isbn(), book) != null) {
                throw new IllegalStateException("already added: " + book.isbn());
            }
        }

        @Cache
        public void alterBook(Book book) {
            // Unlike addBook, this replaces or inserts without any check.
            books.put(book.isbn(), book);
        }

        @Cache
        public void removeBook(String isbn) {
            books.remove(isbn);
        }
    }

    @Configuration
    @EnableAspectJAutoProxy
    public static class Config {

        @Bean(destroyMethod = "close")
        public JedisPool jedisPool() {
            // A non-numeric REDIS_PORT makes parseInt throw NumberFormatException while the bean
            // is created.
            String port = System.getenv().getOrDefault("REDIS_PORT", "6379");
            return new JedisPool(System.getenv().getOrDefault("REDIS_HOST", "localhost"), Integer.parseInt(port));
        }

        @Bean
        public CacheService cacheService(JedisPool jedisPool) {
            // The prefix example is why keys read as example: followed by the isbn.
            return new DefaultCacheService("example", jedisPool);
        }

        @Bean
        public CacheAspect cacheAspect() {
            return new CacheAspect();
        }

        @Bean
        public Library library() {
            return new Library();
        }
    }

    public static void main(String[] args) {
        // Needs at least two arguments, the isbn and then the title; with fewer,
        // ArrayIndexOutOfBoundsException is thrown.
        Book book = new Book(args[0], args[1]);
        // Resources close in reverse order, so the connection goes back to the pool before the
        // context closes the pool.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Config.class);
             Jedis jedis = context.getBean(JedisPool.class).getResource()) {
            Library library = context.getBean(Library.class);
            String key = "example:" + book.isbn();

            library.addBook(book);
            System.out.println("addBook(" + book + ") -> redis " + key + " = " + jedis.get(key));
            System.out.println("findBook(" + book.isbn() + ") = " + library.findBook(book.isbn())
                    + " -> redis ttl " + jedis.ttl(key));
            Book altered = new Book(book.isbn(), book.title() + " (2nd ed.)");
            library.alterBook(altered);
            System.out.println("alterBook(" + altered + ") -> redis " + key + " = " + jedis.get(key));
            library.removeBook(book.isbn());
            // The entry is gone after removeBook, so the printed value is null.
            System.out.println("removeBook(" + book.isbn() + ") -> redis " + key + " = " + jedis.get(key));
        }
    }
}

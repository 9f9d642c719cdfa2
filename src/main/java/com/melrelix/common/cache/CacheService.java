/*
 * Declares a string-keyed cache of typed values with expiry in seconds; EXPIRE is 3600 (one hour),
 * and FOREVER, 0, means no expiry.
 */
package com.melrelix.common.cache;

public interface CacheService {

    Integer EXPIRE = 60 * 60;
    Integer FOREVER = 0;

    <T> T find(String key, Class<T> clazz);

    <T> void add(String key, T data);

    <T> void add(String key, T data, int seconds);

    void remove(String key);

    <T> void refresh(String key, T data, Integer seconds);

    void expire(String key, Integer seconds);

    Boolean exist(String key);
}

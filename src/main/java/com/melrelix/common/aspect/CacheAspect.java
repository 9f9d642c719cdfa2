/*
 * Advises @Cache methods by name prefix, derives a string key from each call's first argument, and
 * mirrors the call into CacheService. find* calls read through the cache: a cached value skips the
 * method and renews its expiry, and otherwise the method runs and its result is stored. add*,
 * remove* and alter* calls act only after the method returns normally, storing, deleting or
 * overwriting the argument's entry. The shared key helper uses the argument itself for strings and
 * primitive wrappers, and otherwise the result of its @Identifier method.
 */
package com.melrelix.common.aspect;

import com.melrelix.common.cache.CacheService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

@Aspect
public class CacheAspect {

    @Autowired
    private CacheService cacheService;

    private Logger logger = LoggerFactory.getLogger(CacheAspect.class);

    @Around("execution(@com.melrelix.common.aspect.Cache public * find*(*))")
    public Object find(ProceedingJoinPoint point) throws Throwable {
        // Only the first argument matters, because the pointcut's (*) matches methods with exactly
        // one parameter.
        Object arg = point.getArgs()[0];
        Assert.notNull(arg, "key值不能为null");
        String key = key(arg);
        // An argument that yields no key bypasses the cache entirely, so the target method runs
        // and nothing is stored.
        if (StringUtils.isEmpty(key)) {
            logger.info("入参不是 {} 不是基础类型或者没有@Identifier标记的获取唯一id的方法，cache miss", arg);
            return point.proceed(point.getArgs());

        }
        Signature signature = point.getSignature();
        Assert.notNull(signature);
        Assert.notNull(signature.getDeclaringType());
        // The advised method's return type drives deserialization.
        Method method = ((MethodSignature) signature).getMethod();
        Object value = cacheService.find(key, method.getReturnType());
        // find swallows Redis and parse errors and returns null, so an absent entry, an unreadable
        // entry and a connection failure all count as a miss here.
        if (cacheMiss(value)) {
            value = point.proceed(point.getArgs());
            // Stores the fresh result under the argument's key with the one-hour default expiry.
            cacheService.add(key, value);
        } else {
            // A hit renews the one-hour TTL, so an entry that keeps being read does not expire.
            cacheService.expire(key, CacheService.EXPIRE);
        }

        // A null value raises IllegalArgumentException here instead of being returned.
        Assert.notNull(value);
        return value;
    }

    /**
     * Stores the argument itself, keyed by its own identifier, not the method's return value.
     */
    @AfterReturning("execution(@com.melrelix.common.aspect.Cache public * add*(*))")
    public void add(JoinPoint point) throws Throwable {
        Object arg = point.getArgs()[0];
        Assert.notNull(arg, "添加到cache的值不能为null");
        String key = key(arg);
        Assert.isTrue(StringUtils.isNotEmpty(key), "入参不是不是基础类型或者没有@Identifier标记的获取唯一id的方法,添加缓存失败");
        cacheService.add(key, arg);
    }

    @AfterReturning("execution(@com.melrelix.common.aspect.Cache public * remove*(*))")
    public void remove(JoinPoint point) throws Throwable {
        Object arg = point.getArgs()[0];
        Assert.notNull(arg, "添加到cache的值不能为null");
        String key = key(arg);
        Assert.isTrue(StringUtils.isNotEmpty(key), "入参不是不是基础类型或者没有@Identifier标记的获取唯一id的方法,添加缓存失败");
        cacheService.remove(key);
    }

    /**
     * Replaces the entry with the updated argument and gives it a fresh one-hour expiry.
     */
    @AfterReturning("execution(@com.melrelix.common.aspect.Cache public * alter*(*))")
    public void alter(JoinPoint point) throws Throwable {
        Object arg = point.getArgs()[0];
        Assert.notNull(arg, "添加到cache的值不能为null");
        String key = key(arg);
        Assert.isTrue(StringUtils.isNotEmpty(key), "入参不是不是基础类型或者没有@Identifier标记的获取唯一id的方法,添加缓存失败");
        cacheService.refresh(key, arg, CacheService.EXPIRE);
    }

    private String key(Object arg) throws InvocationTargetException, IllegalAccessException {
        if (arg instanceof String || ClassUtils.isPrimitiveOrWrapper(arg.getClass())) {
            return arg.toString();
        } else {
            Method[] methods = arg.getClass().getMethods();
            Assert.notNull(methods);
            for (Method method : methods) {
                Identifier identifier = method.getAnnotation(Identifier.class);
                if (identifier != null) {
                    return method.invoke(arg).toString();
                }
            }
            return "";
        }

    }

    private Boolean cacheMiss(Object value) {
        return value == null;
    }
}

/*
 * Marks the public no-argument method whose result, converted with toString, CacheAspect uses as
 * an object's cache key.
 */
package com.melrelix.common.aspect;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Identifier {

}

/*
 * Marks single-argument public find, add, remove or alter methods so that CacheAspect reads
 * through, stores, evicts or refreshes their cache entries.
 */
package com.melrelix.common.aspect;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Cache {
}

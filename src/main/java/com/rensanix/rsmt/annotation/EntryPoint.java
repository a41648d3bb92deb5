package com.rensanix.rsmt.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Meant to wrap a given set of method calls with entry/exit instrumentation that; 
 * 1) Extracts all data flowing from the method's starting state into the method 
 * 2) Saves, and then dumps, a calltrace that starts with this method
 *
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface EntryPoint {}

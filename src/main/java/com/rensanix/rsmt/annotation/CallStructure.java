package com.rensanix.rsmt.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Meant to be used within other annotations; defines the "shape" of the call graph
 * that should be generated prior to running the code that the call graph describes
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
@Documented
public @interface CallStructure {
	/**
	 * The "shape" of the call graph
	 */
	public String type() default "Graph"; 
	
	/**
	 * The max distance between the core method and a new method that is in the transitive
	 * closure of the call graph (inclusive)
	 */
	public int depth() default 1;
}

package com.rensanix.rsmt.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * tells the NDI runtime to observe a method and learn anything that is observable.  This
 * information might take the form of any observable set of feature(s), including but not
 * limited to a method's:
 * 1) inputs
 * 2) outputs
 * 3) control flow
 * 4) registered accesses (e.g., SQL query parameters)
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Learn {
	// No default is given, so every use of @Learn must list its features explicitly, even if the
	// list is empty.
	public String[] features();
}

/*
 * Stand-in for Otto's @Subscribe (com.squareup.otto.Subscribe): marks a public one-argument method of a
 * registered object as a handler of events of its argument's type. Kept at run time so the bus (b_2) finds it.
 */
package com.e.a;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface k {
}

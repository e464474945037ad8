package com.calrilor.safernet.dep;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Wires a method taking () or (View) to the views with the given ids. fromTouch fires it when a
 * touch is lifted inside the view instead of waiting for a click; timeout drops repeats that come
 * within that many ms of the last accepted one.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnClick {
    int[] value() default {};

    boolean fromTouch() default false;

    long timeout() default 0;
}

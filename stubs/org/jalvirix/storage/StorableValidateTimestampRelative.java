// Stand-in for the maker's utility library: a Date must lie within [now+min, now+max] (documentation only).
package org.jalvirix.storage;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD })
public @interface StorableValidateTimestampRelative {
    long min();

    long max();

    FailLevel level() default FailLevel.ERROR;

    String message() default "";
}

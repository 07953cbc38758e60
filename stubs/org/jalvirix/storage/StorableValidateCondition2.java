// Stand-in for the maker's utility library: a second validation rule for the same element.
package org.jalvirix.storage;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD })
public @interface StorableValidateCondition2 {
    String value();

    StorableValidationLogic logic() default StorableValidationLogic.FAIL_ON_NO_MATCH;

    String description() default "";
}

// Stand-in for the maker's utility library: a validation rule (condition query) for a storable element; no validator runs here.
package org.jalvirix.storage;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD })
public @interface StorableValidateCondition {
    String value();

    StorableValidationLogic logic() default StorableValidationLogic.FAIL_ON_NO_MATCH;

    String description() default "";
}

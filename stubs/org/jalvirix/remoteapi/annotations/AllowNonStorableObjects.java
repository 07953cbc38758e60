// Stand-in for the maker's utility library: marker letting a storable hold non-Storable value types.
package org.jalvirix.remoteapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface AllowNonStorableObjects {
    Class<?>[] value() default {};
}

// Stand-in for the maker's utility library: the concrete types a generic storable property may hold (documentation only).
package org.jalvirix.storage;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD })
public @interface StorableTypeAlternatives {
    Class<?>[] value();
}

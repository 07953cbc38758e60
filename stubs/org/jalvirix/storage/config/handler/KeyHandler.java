// Stand-in for the maker's utility library: one property of a config interface.
package org.jalvirix.storage.config.handler;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Type;

public class KeyHandler<T> {
    private final String key;
    private final Method getter;

    public KeyHandler(final String key, final Method getter) {
        this.key = key;
        this.getter = getter;
    }

    /** Property name: getNamespace/isEnabled/setNamespace give "namespace"/"enabled". */
    public String getKey() {
        return key;
    }

    public Type getType() {
        return getter.getGenericReturnType();
    }

    public Class<?> getRawType() {
        return getter.getReturnType();
    }

    public <A extends Annotation> A getAnnotation(final Class<A> type) {
        return getter.getAnnotation(type);
    }
}

// Stand-in for the maker's utility library: a type token for JSonStorage.
package org.jalvirix.storage;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;

public class TypeRef<T> {
    public static final TypeRef<HashMap<String, Object>> HASHMAP        = new TypeRef<HashMap<String, Object>>() {
                                                                        };
    public static final TypeRef<HashMap<String, String>> HASHMAP_STRING = new TypeRef<HashMap<String, String>>() {
                                                                        };
    public static final TypeRef<String>                  STRING         = new TypeRef<String>(String.class);
    public static final TypeRef<Boolean>                 BOOLEAN        = new TypeRef<Boolean>(Boolean.class);

    private final Type                                   type;

    /** For anonymous subclasses: new TypeRef<X>(){} takes X from the generic superclass. */
    protected TypeRef() {
        this.type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    public TypeRef(final Class<T> clazz) {
        this.type = clazz;
    }

    public Type getType() {
        return type;
    }
}

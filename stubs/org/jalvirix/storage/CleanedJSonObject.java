// Stand-in for the maker's utility library: a storable as a property map without the values its compare instance already has.
package org.jalvirix.storage;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map.Entry;

public class CleanedJSonObject {
    public static interface CompareInstanceProvider {
        Object createInstance(Class<? extends Object> clazz);
    }

    private final Object                  storable;
    private final CompareInstanceProvider provider;

    public CleanedJSonObject(final Object storable, final CompareInstanceProvider provider) {
        this.storable = storable;
        this.provider = provider;
    }

    /**
     * The properties whose value differs from the compare instance; without one from the
     * provider, a default-constructed instance is the reference. Empty map = nothing differs.
     */
    public HashMap<String, Object> storableToMap() throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        final HashMap<String, Object> map = JSonStorage.convert(storable, TypeRef.HASHMAP);
        Object compare = provider.createInstance(storable.getClass());
        if (compare == null) {
            final Constructor<?> c = storable.getClass().getDeclaredConstructor();
            c.setAccessible(true);
            compare = c.newInstance();
        }
        final HashMap<String, Object> ref = JSonStorage.convert(compare, TypeRef.HASHMAP);
        final HashMap<String, Object> ret = new HashMap<String, Object>();
        for (final Entry<String, Object> e : map.entrySet()) {
            final Object old = ref.get(e.getKey());
            if (!ref.containsKey(e.getKey()) || (old == null ? e.getValue() != null : !old.equals(e.getValue()))) {
                ret.put(e.getKey(), e.getValue());
            }
        }
        return ret;
    }
}

// Stand-in for the maker's utility library: owns the JSON file, keys and default factory of one JsonConfig proxy.
package org.jalvirix.storage.config.handler;

import java.io.File;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.storage.config.annotations.DefaultBooleanValue;
import org.jalvirix.storage.config.annotations.DefaultIntValue;
import org.jalvirix.storage.config.annotations.DefaultLongValue;
import org.jalvirix.storage.config.annotations.DefaultStringValue;

import com.fasterxml.jackson.databind.JavaType;

public class StorageHandler<T> {
    private final File                            file;
    private final Map<String, KeyHandler<?>>      keys   = new LinkedHashMap<String, KeyHandler<?>>();
    private final LinkedHashMap<String, Object>   values;
    private volatile DefaultFactoryInterface      defaultFactory;

    public StorageHandler(final File file, final Class<T> configInterface) {
        this.file = file;
        for (final Method m : configInterface.getMethods()) {
            final String key = getKey(m);
            if (key != null && m.getParameterTypes().length == 0 && m.getReturnType() != void.class) {
                keys.put(key, new KeyHandler<Object>(key, m));
            }
        }
        final LinkedHashMap<String, Object> stored = JSonStorage.restoreFrom(file, true, JSonStorage.KEY, new TypeRef<LinkedHashMap<String, Object>>() {
        }, null);
        values = stored == null ? new LinkedHashMap<String, Object>() : stored;
        defaultFactory = new DefaultFactoryInterface() {
            @Override
            public Object getDefaultValue(final KeyHandler<?> handler, final Object lastValidValue) {
                return annotatedDefault(handler);
            }
        };
    }

    /** getX/isX/setX give "x" (first char lower case); other methods are no properties. */
    public static String getKey(final Method m) {
        final String n = m.getName();
        final int prefix = n.startsWith("get") || n.startsWith("set") ? 3 : n.startsWith("is") ? 2 : -1;
        if (prefix < 0 || n.length() <= prefix) {
            return null;
        }
        return Character.toLowerCase(n.charAt(prefix)) + n.substring(prefix + 1);
    }

    /** The @Default*Value of the getter, else the zero value of its type (null for objects). */
    private static Object annotatedDefault(final KeyHandler<?> handler) {
        final DefaultStringValue s = handler.getAnnotation(DefaultStringValue.class);
        if (s != null) {
            return s.value();
        }
        final DefaultIntValue i = handler.getAnnotation(DefaultIntValue.class);
        if (i != null) {
            return i.value();
        }
        final DefaultLongValue l = handler.getAnnotation(DefaultLongValue.class);
        if (l != null) {
            return l.value();
        }
        final DefaultBooleanValue b = handler.getAnnotation(DefaultBooleanValue.class);
        if (b != null) {
            return b.value();
        }
        return null;
    }

    public KeyHandler<?> getKeyHandler(final String key) {
        return keys.get(key);
    }

    public DefaultFactoryInterface getDefaultFactory() {
        return defaultFactory;
    }

    public void setDefaultFactory(final DefaultFactoryInterface defaultFactory) {
        this.defaultFactory = defaultFactory;
    }

    /** The stored value, else the default factory's; primitives never get null. */
    public synchronized Object getValue(final KeyHandler<?> kh) {
        final JavaType type = JSonStorage.getMapper().getTypeFactory().constructType(kh.getType());
        Object lastValid = null;
        if (values.containsKey(kh.getKey())) {
            lastValid = values.get(kh.getKey());
            try {
                final Object ret = JSonStorage.getMapper().convertValue(lastValid, type);
                if (ret != null || !kh.getRawType().isPrimitive()) {
                    return ret;
                }
            } catch (final IllegalArgumentException e) {
                // unusable stored value: fall back to the default
            }
        }
        final Object def = defaultFactory.getDefaultValue(kh, lastValid);
        if (def == null && !kh.getRawType().isPrimitive()) {
            return null;
        }
        return JSonStorage.getMapper().convertValue(def == null ? zero(kh.getRawType()) : def, type);
    }

    private static Object zero(final Class<?> c) {
        return c == boolean.class ? (Object) Boolean.FALSE : (Object) 0;
    }

    /** Stores the value and writes the file at once. */
    public synchronized void setValue(final String key, final Object value) {
        values.put(key, JSonStorage.getMapper().convertValue(value, Object.class));
        JSonStorage.saveTo(file, values);
    }

    /** Every key with its current value (defaults included). */
    public synchronized Map<String, Object> getAll() {
        final Map<String, Object> ret = new LinkedHashMap<String, Object>();
        for (final KeyHandler<?> kh : keys.values()) {
            ret.put(kh.getKey(), getValue(kh));
        }
        return ret;
    }
}

// Stand-in for the maker's utility library: walks an object graph field by field.
package org.jalvirix.utils;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;

public class ReflectionUtils {
    public static interface WalkThroughObjectCallBack {
        /** type = runtime class of a non-null value, else the declared type. */
        void onObject(String path, Type type, Object value);
    }

    /**
     * Calls cb for root and every value reachable through its fields (superclass and non-public
     * ones included), collection/map entries and array elements. Each object is visited once.
     */
    public static void walkThroughObject(final Object root, final WalkThroughObjectCallBack cb) {
        walk("", root == null ? null : root.getClass(), root, cb, new IdentityHashMap<Object, Boolean>());
    }

    private static void walk(final String path, final Type declared, final Object value, final WalkThroughObjectCallBack cb, final IdentityHashMap<Object, Boolean> seen) {
        cb.onObject(path, value == null ? declared : value.getClass(), value);
        if (value == null || seen.put(value, Boolean.TRUE) != null) {
            return;
        }
        final Class<?> c = value.getClass();
        if (c.isArray()) {
            if (!c.getComponentType().isPrimitive()) {
                for (int i = 0; i < Array.getLength(value); i++) {
                    walk(path + "[" + i + "]", c.getComponentType(), Array.get(value, i), cb, seen);
                }
            }
        } else if (value instanceof Collection) {
            int i = 0;
            for (final Object o : (Collection<?>) value) {
                walk(path + "[" + i++ + "]", Object.class, o, cb, seen);
            }
        } else if (value instanceof Map) {
            for (final Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                walk(path + "[" + e.getKey() + "]", Object.class, e.getValue(), cb, seen);
            }
        } else if (!isLeaf(c)) {
            for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
                for (final Field f : k.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic() || f.getType().isPrimitive()) {
                        continue;
                    }
                    f.setAccessible(true);
                    final Object child;
                    try {
                        child = f.get(value);
                    } catch (final IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                    walk(path.length() == 0 ? f.getName() : path + "." + f.getName(), f.getGenericType(), child, cb, seen);
                }
            }
        }
    }

    /** JDK types (strings, numbers, dates, ...) and enums are not looked into. */
    private static boolean isLeaf(final Class<?> c) {
        final String n = c.getName();
        return c.isEnum() || n.startsWith("java.") || n.startsWith("javax.") || n.startsWith("sun.") || n.startsWith("jdk.");
    }
}

// Stand-in for the maker's utility library: config interfaces backed by a JSON file under the application root.
package org.jalvirix.storage.config;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.config.handler.KeyHandler;
import org.jalvirix.storage.config.handler.StorageHandler;
import org.jalvirix.utils.Application;

public class JsonConfig {
    /** One proxy per absolute file. */
    private static final HashMap<String, Object> CACHE = new HashMap<String, Object>();

    /** File <root>/cfg/<qualified interface name>.json */
    public static <T> T create(final Class<T> configInterface) {
        return create("cfg/" + configInterface.getName(), configInterface);
    }

    /** File <root>/<path>.json */
    public static <T> T create(final String path, final Class<T> configInterface) {
        final File file = Application.getResource(path + ".json").getAbsoluteFile();
        synchronized (CACHE) {
            final Object cached = CACHE.get(file.getPath());
            if (cached != null) {
                return configInterface.cast(cached);
            }
            final StorageHandler<T> handler = new StorageHandler<T>(file, configInterface);
            final T ret = configInterface.cast(Proxy.newProxyInstance(configInterface.getClassLoader(), new Class<?>[] { configInterface }, new InvocationHandler() {
                @Override
                public Object invoke(final Object proxy, final Method m, final Object[] args) throws Throwable {
                    final String name = m.getName();
                    final int argc = args == null ? 0 : args.length;
                    if (name.equals("_getStorageHandler") && argc == 0) {
                        return handler;
                    } else if (name.equals("toString") && argc == 0) {
                        return configInterface.getSimpleName() + JSonStorage.toString(handler.getAll());
                    } else if (name.equals("hashCode") && argc == 0) {
                        return System.identityHashCode(proxy);
                    } else if (name.equals("equals") && argc == 1) {
                        return proxy == args[0];
                    }
                    final String key = StorageHandler.getKey(m);
                    final KeyHandler<?> kh = key == null ? null : handler.getKeyHandler(key);
                    if (kh != null && argc == 1 && name.startsWith("set")) {
                        handler.setValue(key, args[0]);
                        return null;
                    } else if (kh != null && argc == 0) {
                        return handler.getValue(kh);
                    }
                    throw new UnsupportedOperationException(m.toString());
                }
            }));
            CACHE.put(file.getPath(), ret);
            return ret;
        }
    }
}

// Stand-in for the maker's utility library: process-wide UI language and translated text interfaces.
package org.jalvirix.txtresource;

import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.TypeRef;

public class TranslationFactory {
    private static volatile String LANGUAGE = Locale.getDefault().getLanguage();

    public static String getDesiredLanguage() {
        return LANGUAGE;
    }

    public static void setDesiredLanguage(final String lng) {
        LANGUAGE = lng;
    }

    /**
     * Texts for a translation interface (methods returning String) in the desired language.
     * They come from the class path resource translations/<interface name>.<lng>.json, a JSON
     * object method name -> MessageFormat pattern ({0}, {1} = the method's arguments). Without
     * that file, or for a method it lacks, the English default implementation answers.
     */
    public static <T> T create(final Class<T> iface, final T defaultImpl) {
        final String lng = getDesiredLanguage();
        final InputStream is = iface.getClassLoader().getResourceAsStream("translations/" + iface.getName() + "." + lng + ".json");
        if (is == null) {
            return defaultImpl;
        }
        final HashMap<String, String> texts;
        try {
            texts = JSonStorage.getMapper().readValue(is, JSonStorage.toJavaType(TypeRef.HASHMAP_STRING));
        } catch (final Exception e) {
            org.jalvirix.utils.logging2.extmanager.LoggerFactory.getDefaultLogger().log(e);
            return defaultImpl;
        } finally {
            try {
                is.close();
            } catch (final Exception e) {
            }
        }
        return iface.cast(Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface }, new InvocationHandler() {
            @Override
            public Object invoke(final Object proxy, final Method m, final Object[] args) throws Throwable {
                final String pattern = texts.get(m.getName());
                if (pattern != null && m.getReturnType() == String.class) {
                    return args == null ? pattern : new MessageFormat(pattern, new Locale(lng)).format(args);
                }
                try {
                    return m.invoke(defaultImpl, args);
                } catch (final InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        }));
    }
}

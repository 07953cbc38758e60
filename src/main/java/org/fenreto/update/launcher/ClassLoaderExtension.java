package org.fenreto.update.launcher;

import java.net.URL;

/**
 * A class named by the system property "classloader_00000000" is instantiated by the host
 * application while it builds its class loader. It gets a {@link Context} and adds the URLs the
 * host's classes need.
 */
public interface ClassLoaderExtension {

    /**
     * Handed to extend(); every URL added joins the host's class loader.
     */
    interface Context {
        void addURL(URL url);
    }

    void extend(Context context) throws Exception;
}

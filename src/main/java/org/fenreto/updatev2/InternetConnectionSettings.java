package org.fenreto.updatev2;

import org.jalvirix.storage.config.ConfigInterface;
import org.jalvirix.storage.config.annotations.DefaultIntValue;

/**
 * HTTP timeouts in ms; the updater never goes below 5000.
 */
public interface InternetConnectionSettings extends ConfigInterface {

    /**
     * Defaults: 20 s to connect, 60 s to read.
     */
    @DefaultIntValue(20000)
    int getHttpConnectTimeout();

    @DefaultIntValue(60000)
    int getHttpReadTimeout();
}

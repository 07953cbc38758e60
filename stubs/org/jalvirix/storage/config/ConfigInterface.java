// Stand-in for the maker's utility library: base of every JsonConfig interface.
package org.jalvirix.storage.config;

import org.jalvirix.storage.config.handler.StorageHandler;

public interface ConfigInterface {
    /** Answered by the JsonConfig proxy itself: the file, keys and default factory behind it. */
    StorageHandler<?> _getStorageHandler();
}

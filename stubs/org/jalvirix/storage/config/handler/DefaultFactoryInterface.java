// Stand-in for the maker's utility library: supplies a config key's default.
package org.jalvirix.storage.config.handler;

public interface DefaultFactoryInterface {
    /** lastValidValue: the stored value that could not be used, or null when none is stored. */
    Object getDefaultValue(KeyHandler<?> handler, Object lastValidValue);
}

/*
 * Copies the manager's options once, at construction, into a read-only map. Later changes in the
 * manager do not show here, and a null result from the manager becomes an empty map.
 */
package org.jalvirix.updatesys.client.extensions;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jalvirix.updatesys.client.serveroptions.ServerOptionsManager;

/**
 * A fixed snapshot of the installed server options.
 */
public class CompiledServerOptions {

    private final Map<String, String> all;

    public CompiledServerOptions(ServerOptionsManager mgr) {
        final Map<String, String> map = mgr.getAll();
        all = Collections.unmodifiableMap(map == null ? new HashMap<String, String>() : new HashMap<String, String>(map));
    }

    public Map<String, String> getAll() {
        return all;
    }
}

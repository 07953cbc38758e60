package org.jalvirix.updatesys.client.extensions;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jalvirix.updatesys.client.serveroptions.ServerOptionsManager;

/**
 * A fixed snapshot of the installed server options and of the changes since the manager's init().
 */
public class CompiledServerOptions {

    private final Map<String, String> all;
    private final Map<String, String> newEntries;
    private final Map<String, String> removedEntries;

    public CompiledServerOptions(ServerOptionsManager mgr) {
        all = copy(mgr.getAll());
        newEntries = copy(mgr.getNewEntries());
        removedEntries = copy(mgr.getRemovedEntries());
    }

    private static Map<String, String> copy(Map<String, String> map) {
        return Collections.unmodifiableMap(map == null ? new HashMap<String, String>() : new HashMap<String, String>(map));
    }

    public String get(String path) {
        return all.get(path);
    }

    public Map<String, String> getAll() {
        return all;
    }

    public Map<String, String> getNewEntries() {
        return newEntries;
    }

    public Map<String, String> getRemovedEntries() {
        return removedEntries;
    }
}

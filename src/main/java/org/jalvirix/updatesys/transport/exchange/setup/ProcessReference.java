/*
 * Describes a process to watch during an update: a localized display name, the path to its
 * executable, and optional restart and shutdown strategies. It is built through setters or through
 * chainable methods that return this. toString delegates the whole object to JSonStorage.toString.
 */
package org.jalvirix.updatesys.transport.exchange.setup;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.Storable;
import org.jalvirix.storage.StorableDoc;
import org.jalvirix.txtresource.LocaleMap;

@StorableDoc("https://docs.vendor.example/projects/connect-system-documentation/wiki/Repo_Setup#processBlacklist\r\n" +
        "Connect can observe processes, and trigger actions if these processes are running if an update is ready for installation.")
public class ProcessReference implements Storable {
    @StorableDoc("Localized display name for the process")
    private LocaleMap       name;

    @StorableDoc("The relative or absolute path to the executable. Dynamic Links can be used instead of absolute pathes.")
    private String          path;

    @StorableDoc("*Reserved - not approved for production usage yet. Contact our support if you need this feature.*\r\n" +
            "The restart feature is able to defined restart rules to start the process after an update.")
    private RestartStrategy  restart;

    @StorableDoc("Rules to define of and how a running process may get terminated")
    private ShutdownStrategy shutdown;

    @Override
    public String toString() {
        // Any toString call, including implicit ones in string concatenation, goes to the storage
        // serializer rather than building the text here.
        return JSonStorage.toString(this);
    }

    public LocaleMap getName() {
        return this.name;
    }

    public String getPath() {
        return this.path;
    }

    public RestartStrategy getRestart() {
        return this.restart;
    }

    /**
     * @return the shutdown
     */
    public ShutdownStrategy getShutdown() {
        return this.shutdown;
    }

    /**
     * Each of name, path, restart and shutdown sets its field through the matching setter and
     * returns this. For example, new ProcessReference().name(n).path(p).shutdown(s) builds a
     * reference in one expression.
     */
    public ProcessReference name(LocaleMap name) {
        setName(name);
        return this;
    }

    public ProcessReference path(String path) {
        setPath(path);
        return this;
    }

    public ProcessReference restart(RestartStrategy restart) {
        setRestart(restart);
        return this;
    }

    public void setName(LocaleMap name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setRestart(RestartStrategy restart) {
        this.restart = restart;
    }

    /**
     * @param shutdown
     *            the shutdown to set
     */
    public void setShutdown(ShutdownStrategy shutdown) {
        this.shutdown = shutdown;
    }

    public ProcessReference shutdown(ShutdownStrategy shutdown) {
        setShutdown(shutdown);
        return this;
    }
}

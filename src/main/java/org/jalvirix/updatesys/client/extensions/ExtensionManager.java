package org.jalvirix.updatesys.client.extensions;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.TreeSet;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.client.UpdateClient;

/**
 * The installed extensions of a client and the queued install and uninstall requests that the next
 * update check sends (eid, eip, eir). Persisted as JSON.
 */
public class ExtensionManager {

    public static class Data implements Storable {
        private ArrayList<String> installed   = new ArrayList<String>();
        private ArrayList<String> install     = new ArrayList<String>();
        private ArrayList<String> uninstall   = new ArrayList<String>();

        public ArrayList<String> getInstalled() {
            return installed;
        }

        public void setInstalled(ArrayList<String> installed) {
            this.installed = installed;
        }

        public ArrayList<String> getInstall() {
            return install;
        }

        public void setInstall(ArrayList<String> install) {
            this.install = install;
        }

        public ArrayList<String> getUninstall() {
            return uninstall;
        }

        public void setUninstall(ArrayList<String> uninstall) {
            this.uninstall = uninstall;
        }
    }

    private final UpdateClient    client;
    private final File            file;
    /**
     * Sorted sets: duplicates collapse and ids are saved in sorted order.
     */
    private final TreeSet<String> installed = new TreeSet<String>();
    private final TreeSet<String> install   = new TreeSet<String>();
    private final TreeSet<String> uninstall = new TreeSet<String>();

    /**
     * A missing file starts with empty sets; the first save creates it.
     */
    public ExtensionManager(UpdateClient client, File file) {
        this.client = client;
        this.file = file;
        if (file.isFile()) {
            try {
                final Data data = JSonStorage.restoreFromString(client.getFileSystem().secureReadFileToString(file), new TypeRef<Data>(Data.class) {
                });
                if (data != null) {
                    addAll(installed, data.getInstalled());
                    addAll(install, data.getInstall());
                    addAll(uninstall, data.getUninstall());
                }
            } catch (Exception e) {
                // a damaged file only loses the queued requests
                client.getLogger().log(e);
            }
        }
    }

    private static void addAll(TreeSet<String> set, Collection<String> values) {
        if (values != null) {
            set.addAll(values);
        }
    }

    public synchronized void requestInstallation(String id) {
        // A new install request cancels a pending uninstall of the same id.
        uninstall.remove(id);
        install.add(id);
        save();
    }

    public synchronized void requestUninstallation(String id) {
        // Also cancels a pending install of the id.
        install.remove(id);
        // one that isn't installed has nothing to remove: queued, the server would never clear it
        if (installed.contains(id)) {
            uninstall.add(id);
        }
        save();
    }

    /**
     * Asks for the extensions again as a fresh install, so the server sends their full files.
     */
    public synchronized void requestFullExtensionUpdate(String... ids) {
        // Ids that are already installed are accepted too: getInstalled hides them until
        // onInstalled.
        install.addAll(Arrays.asList(ids));
        save();
    }

    public synchronized Collection<String> getRequestedInstalls() {
        // Returns a copy, so callers may iterate it while requests change.
        return new ArrayList<String>(install);
    }

    public synchronized Collection<String> getRequestedUninstalls() {
        return new ArrayList<String>(uninstall);
    }

    /**
     * The installed ids the server may diff against: one queued for a (re)install is left out, so
     * the server sends its full files.
     */
    public synchronized Collection<String> getInstalled() {
        final ArrayList<String> ret = new ArrayList<String>(installed);
        // e.g. installed {a, b} and install {b, c} give [a].
        ret.removeAll(install);
        return ret;
    }

    public synchronized boolean isInstalled(String id) {
        return installed.contains(id);
    }

    /**
     * After an installation: the installed requests that the install root now holds
     * (extensions/<id>/) become installed extensions, the uninstalled ones are dropped, and both
     * leave the queue.
     */
    public synchronized void onInstalled(Collection<String> installedIds, Collection<String> uninstalledIds) {
        for (final String id : installedIds) {
            // the server leaves out an id that the revision doesn't have
            if (new File(client.getInstallRoot(), "extensions/" + id).isDirectory()) {
                installed.add(id);
            } else {
                client.getLogger().info(client + ": no extension " + id + " on the server, request dropped");
            }
        }
        // Runs after the adds, so an id found in both lists ends up not installed.
        installed.removeAll(uninstalledIds);
        // Every requested id leaves the queue, including those dropped as missing on the server.
        install.removeAll(installedIds);
        uninstall.removeAll(uninstalledIds);
        save();
    }

    protected synchronized void save() {
        final Data data = new Data();
        data.setInstalled(new ArrayList<String>(installed));
        data.setInstall(new ArrayList<String>(install));
        data.setUninstall(new ArrayList<String>(uninstall));
        try {
            // A failed write is only logged. The state in memory stays and is written with the
            // next change.
            client.getFileSystem().secureWrite(file, JSonStorage.serializeToJsonByteArray(data), true);
        } catch (Exception e) {
            client.getLogger().log(e);
        }
    }
}

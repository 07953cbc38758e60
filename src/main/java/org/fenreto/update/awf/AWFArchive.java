/*
 * Lists what a pending update package would touch, reading its zip without extracting anything.
 * list walks the entries, keeps those under one of three prefixes with the prefix cut off, logs
 * the count and, when a progress was set beforehand, fills one step of it.
 */
package org.fenreto.update.awf;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jalvirix.updatesys.client.ModuleProgress;
import org.jalvirix.updatesys.client.UpdateClient;
import org.fenreto.update.AWFUpdatePackage;

/**
 * Reads a pending package without installing it.
 */
public class AWFArchive {

    /**
     * Checked in this order and only the first match counts; an entry under none of them, such as
     * a top-level file, is left out of the list.
     */
    private static final String[] PREFIXES = { "files/", "jardiff/", "removed/" };
    private final UpdateClient     client;
    private final File             file;
    private ModuleProgress         progress;

    public AWFArchive(UpdateClient client, AWFUpdatePackage pkg) {
        this.client = client;
        this.file = pkg.getFile();
    }

    public ModuleProgress getProgress() {
        return progress;
    }

    public void setProgress(ModuleProgress progress) {
        this.progress = progress;
    }

    /**
     * @return the install-root relative paths the package adds, changes or removes
     */
    public List<String> list() throws IOException {
        final List<String> ret = new ArrayList<String>();
        final ZipFile zip = new ZipFile(file);
        try {
            final Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                final ZipEntry e = entries.nextElement();
                // server options are no files of the install root
                if (e.isDirectory() || e.getName().endsWith(".serverOptions")) continue;
                for (final String prefix : PREFIXES) {
                    if (e.getName().startsWith(prefix)) {
                        // For example, jardiff/lib/core.jar yields lib/core.jar, the same path a
                        // files/ entry for that file would give.
                        ret.add(e.getName().substring(prefix.length()));
                        break;
                    }
                }
            }
        } finally {
            zip.close();
        }
        client.getLogger().info("Package " + file.getName() + ": " + ret.size() + " files");
        if (progress != null) progress.fillStep();
        return ret;
    }
}

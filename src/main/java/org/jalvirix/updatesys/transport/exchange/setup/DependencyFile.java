/*
 * Exposes read-only facts about one file-system path: its size, whether it exists, its kind, its
 * name and its absolute path. Each getter computes its value on every call from the wrapped File.
 * There are no setters, and the class annotation tells the storage validator to accept that.
 */
package org.jalvirix.updatesys.transport.exchange.setup;

import java.io.File;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.StorableDoc;
import org.jalvirix.storage.StorableValidatorIgnoresMissingSetter;

@StorableValidatorIgnoresMissingSetter
public class DependencyFile implements Storable {

    /**
     * This is null when the object is built with the no-argument constructor. Every getter checks
     * for that and returns 0, false or null instead of touching the file.
     */
    private File _file;

    public DependencyFile() {
    }

    public DependencyFile(File file) {
        this._file = file;
    }

    @StorableDoc("Filesize of the dependency path")
    public long getSize() {
        // File.length returns 0 for a missing path, so a size of 0 does not by itself show whether
        // the file exists.
        return _file == null ? 0 : _file.length();
    }

    @StorableDoc("True if the dependency path exists")
    public boolean isExists() {
        return _file == null ? false : _file.exists();
    }

    @StorableDoc("True if the dependency path represents a directory")
    public boolean isDirectory() {
        return _file == null ? false : _file.isDirectory();
    }

    @StorableDoc("True if the dependency path represents a file")
    public boolean isFile() {
        return _file == null ? false : _file.isFile();
    }

    @StorableDoc("The resolved filename")
    public String getFilename() {
        return _file == null ? null : _file.getName();
    }

    @StorableDoc("The absolute resolved path to the dependency file")
    public String getAbsolutePath() {
        return _file == null ? null : _file.getAbsolutePath();
    }
}

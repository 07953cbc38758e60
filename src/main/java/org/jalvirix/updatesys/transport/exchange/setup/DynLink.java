/*
 * Maps a key beginning with .% to a folder, which may be an absolute path or may start with
 * another such key. It is a storable bean with getters, setters and chainable key and folder
 * methods that return this. Validation rules on the getters check the shape of the key and that
 * the folder is non-empty, but the setters accept anything.
 */
package org.jalvirix.updatesys.transport.exchange.setup;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.StorableDoc;
import org.jalvirix.storage.StorableExample;
import org.jalvirix.storage.StorableValidateCondition;

@StorableDoc("Dynamic Link to map a .%.. relative path to a local absolute path. Check the WIKI for predefined Dynamic Links and use them where possible.")
public class DynLink implements Storable {

    private String key;
    

    private String folder;

    /**
     * @return the key
     */
    @StorableExample("\".%ROOT\"")
    @StorableDoc("The key must start with .%!")
    @StorableValidateCondition(value="{§regex:^\\.\\%\\S+$}",description = "Must start with .% followed by an id without whitespace")
    public String getKey() {
        return key;
    }

    /**
     * Fluent form of setKey, so new DynLink().key(k).folder(f) builds a link in one expression.
     */
    public DynLink key(String key) {
        setKey(key);
        return this;
    }

    /**
     * @param key
     *            the key to set
     */
    public void setKey(String key) {
        this.key = key;
    }

    @StorableExample("\"c:/programfiles/myistallation\"")
    @StorableDoc("The folder can either be an absolute path, or start with another dynamic link key (e.g. a predefined one).")
    @StorableValidateCondition(value="{§size:{§gt:0}}",description = "Absolute (c:/*) or Dynamic path (.%*)")
    public String getFolder() {
        return folder;
    }

    public DynLink folder(String folder) {
        setFolder(folder);
        return this;
    }

    /**
     * @param folder
     *            the folder to set
     */
    public void setFolder(String folder) {
        this.folder = folder;
    }

}

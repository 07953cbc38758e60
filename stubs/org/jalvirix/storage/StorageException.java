// Stand-in for the maker's utility library: JSON storage/serialisation failure.
package org.jalvirix.storage;

public class StorageException extends RuntimeException {
    public StorageException(final Throwable cause) {
        super(cause);
    }
}

// Stand-in for the maker's utility library: a file could not be deleted.
package org.jalvirix.utils.extioexceptions;

import java.io.File;

import org.jalvirix.utils.ExtIOException;

public class CouldNotDeleteFileExtIOException extends ExtIOException {
    public CouldNotDeleteFileExtIOException(final String message, final Throwable cause, final File file) {
        super(message, cause, IOExceptionType.LOCAL, file == null ? null : file.getAbsolutePath());
    }
}

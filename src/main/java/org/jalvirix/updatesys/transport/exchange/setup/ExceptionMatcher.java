/*
 * Wraps an exception and exposes facts derived from it: its class names and its stack trace text.
 * When the exception implements ModuleNameProvider or ErrorMessageProvider, it also exposes the
 * localized module name and message. Each getter computes its value from the wrapped exception on
 * every call and returns null when none is wrapped, so an empty instance yields null everywhere.
 */
package org.jalvirix.updatesys.transport.exchange.setup;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.StorableDoc;
import org.jalvirix.storage.StorableValidatorIgnoresMissingSetter;
import org.jalvirix.txtresource.LocaleMap;
import org.jalvirix.utils.Exceptions;

@StorableValidatorIgnoresMissingSetter
public class ExceptionMatcher implements Storable {

    private Exception exception;

    public ExceptionMatcher() {
    }

    public ExceptionMatcher(Exception installException) {
        this.exception = installException;
    }

    public String getClassName() {
        if (this.exception == null) {
            return null;
        }
        // getName gives the fully qualified name, such as java.io.IOException, while
        // getSimpleClassName below gives just IOException.
        return this.exception.getClass().getName();
    }

    public String getSimpleClassName() {
        if (this.exception == null) {
            return null;
        }
        return this.exception.getClass().getSimpleName();
    }

    public String getStacktrace() {
        if (this.exception == null) {
            return null;
        }
        // The stack trace text is produced by the Exceptions utility on each call and is not
        // cached.
        return Exceptions.getStackTrace(this.exception);
    }

    @StorableDoc("The module name object you defined in the ClientOptions or Setup json")
    public LocaleMap getModuleName() {
        // An exception that does not implement ModuleNameProvider gives null, the same result as
        // when no exception is wrapped.
        if (this.exception != null && this.exception instanceof ModuleNameProvider) {
            return ((ModuleNameProvider) this.exception).getModuleName();
        }
        return null;
    }

    @StorableDoc("The error message object you defined in the CLientOptions or Setup json")
    public LocaleMap getMessage() {
        if (this.exception != null && this.exception instanceof ErrorMessageProvider) {
            return ((ErrorMessageProvider) this.exception).getErrorMessage();
        }
        return null;
    }
}

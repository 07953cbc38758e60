/*
 * Lets an exception supply a localized error message, which ExceptionMatcher.getMessage reads.
 */
package org.jalvirix.updatesys.transport.exchange.setup;

import org.jalvirix.txtresource.LocaleMap;

public interface ErrorMessageProvider {

    LocaleMap getErrorMessage();

}

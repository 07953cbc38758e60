/*
 * Lets an exception supply a localized module name, which ExceptionMatcher.getModuleName reads.
 */
package org.jalvirix.updatesys.transport.exchange.setup;

import org.jalvirix.txtresource.LocaleMap;

public interface ModuleNameProvider {
    LocaleMap getModuleName();
}

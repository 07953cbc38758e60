/*
 * Three action constants, INSTALL, UNINSTALL and DISABLE, with no behavior attached to them here.
 */
package org.jalvirix.updatesys.transport.exchange.setup;

public enum RepoAction {
INSTALL,UNINSTALL,DISABLE;
}

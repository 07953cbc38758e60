/*
 * Action names for a DoNotTouchPathEntry match. ERROR is that entry's default.
 */
package org.jalvirix.updatesys.transport.exchange.setup;

public enum OnMatchAction {
       ERROR, SKIP;
       
       
}

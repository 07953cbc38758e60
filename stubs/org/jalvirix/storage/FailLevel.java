// Stand-in for the maker's utility library: severity of a storable validation failure.
package org.jalvirix.storage;

public enum FailLevel {
    ERROR
}

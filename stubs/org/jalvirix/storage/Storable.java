// Stand-in for the maker's utility library: marker for JSON-mappable beans (no-arg constructor, getters/setters).
package org.jalvirix.storage;

public interface Storable {
}

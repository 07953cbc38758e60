// Stand-in for the maker's utility library: anything with a name (enums fit as they are).
package org.jalvirix.utils;

public interface NameInterface {
    String name();
}

// Stand-in for the maker's utility library: failure while mapping an object to config JSON.
package org.jalvirix.storage.flexijson.mapper;

public class FlexiMapperException extends Exception {
    public FlexiMapperException(final Throwable cause) {
        super(cause);
    }
}

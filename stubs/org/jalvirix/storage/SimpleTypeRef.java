// Stand-in for the maker's utility library: a TypeRef for a plain class.
package org.jalvirix.storage;

public class SimpleTypeRef<T> extends TypeRef<T> {
    public SimpleTypeRef(final Class<T> clazz) {
        super(clazz);
    }
}

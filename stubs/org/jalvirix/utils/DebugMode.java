// Stand-in for the maker's utility library: true when running from classes (an IDE), false from a jar.
package org.jalvirix.utils;

public class DebugMode {
    public static final boolean TRUE_IN_IDE_ELSE_FALSE = !Application.isJared(null);
}

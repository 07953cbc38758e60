// Stand-in for the maker's utility library: a query document ("§"-prefixed operators) kept as a JSON map.
package org.jalvirix.moncompare;

import java.util.LinkedHashMap;

public class Condition extends LinkedHashMap<String, Object> {
    public Condition() {
        super();
    }
}

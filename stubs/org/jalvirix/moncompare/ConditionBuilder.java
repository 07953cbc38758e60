// Stand-in for the maker's utility library: fluent builder for Condition maps.
package org.jalvirix.moncompare;

public class ConditionBuilder {
    private final String key;
    private Object       value;

    public ConditionBuilder(final String key) {
        this.key = key;
    }

    /** key equals value: {key:{"§eq":value}} */
    public ConditionBuilder is(final Object value) {
        this.value = value;
        return this;
    }

    public Condition build() {
        final Condition eq = new Condition();
        eq.put("§eq", value);
        final Condition ret = new Condition();
        ret.put(key, eq);
        return ret;
    }
}

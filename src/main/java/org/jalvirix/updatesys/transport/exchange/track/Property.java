package org.jalvirix.updatesys.transport.exchange.track;

import java.util.Arrays;

import org.jalvirix.storage.Storable;

/**
 * One key and value with the conditions under which the value may change. Null options means the
 * property is always part of an ID.
 */
public class Property implements Storable {

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * @param key
     *            the key to set
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * @return the value
     */
    public String getValue() {
        return value;
    }

    /**
     * @param value
     *            the value to set
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * @return the options
     */
    public MayChangeOn[] getOptions() {
        return options;
    }

    /**
     * @param options
     *            the options to set
     */
    public void setOptions(MayChangeOn[] options) {
        this.options = options;
    }

    private String      key;
    private String      value;
    private MayChangeOn options[];

    public Property() {
    }

    /**
     * The options array is stored without copying, and the argument order is name, options, value.
     */
    public Property(String name, MayChangeOn[] changeOptions, String value) {
        this.key = name;
        this.value = value;
        this.options = changeOptions;
    }

    @Override
    public String toString() {
        return key + " \t= " + value + " " + Arrays.toString(options);
    }

    /**
     * The argument is ignored, and options are left out of the text.
     */
    public String toIDString(MayChangeOn[] additionalValues) {
        return key + " \t= " + value;
    }

}

// Stand-in for the maker's utility library: how a validation condition result is judged.
package org.jalvirix.storage;

public enum StorableValidationLogic {
    /** the value must match the condition */
    FAIL_ON_NO_MATCH,
    /** the value must not match the condition */
    FAIL_ON_MATCH
}

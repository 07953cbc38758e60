// Stand-in for the maker's utility library: config-file JSON text of a storable.
package org.jalvirix.storage.flexijson;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.flexijson.mapper.FlexiMapperException;

import com.fasterxml.jackson.core.JsonProcessingException;

public class FlexiUtils {
    /** Pretty-printed JSON as written into config files. */
    public static String serializeConfigStorable(final Object storable) throws FlexiMapperException {
        try {
            return JSonStorage.getMapper().writerWithDefaultPrettyPrinter().writeValueAsString(storable);
        } catch (final JsonProcessingException e) {
            throw new FlexiMapperException(e);
        }
    }
}

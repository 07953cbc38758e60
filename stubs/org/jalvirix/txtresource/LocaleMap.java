// Stand-in for the maker's utility library: a localized text, language code -> text.
package org.jalvirix.txtresource;

import java.util.HashMap;

public class LocaleMap extends HashMap<String, String> {
    public LocaleMap() {
        super();
    }
}

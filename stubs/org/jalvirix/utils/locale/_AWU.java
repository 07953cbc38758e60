// Stand-in for the maker's utility library: access to the library's own UI texts in the chosen language.
package org.jalvirix.utils.locale;

import org.jalvirix.txtresource.TranslationFactory;

public class _AWU {
    /** Created at first use, after the language has been chosen. */
    public static final AWUTranslation T = TranslationFactory.create(AWUTranslation.class, new AWUTranslation() {
        @Override
        public String DIALOG_ERROR_TITLE() {
            return "Error";
        }
    });
}

// Stand-in for the maker's utility library: the library's own UI texts.
package org.jalvirix.utils.locale;

public interface AWUTranslation {
    String DIALOG_ERROR_TITLE();
}

/*
 * Lists the three kinds of content a release-info entry can have. The chosen value tells readers
 * whether the content is an HTML string, a LinkContent, or plain text with wrapping.
 */
package org.jalvirix.updatesys.transport.exchange.releaseInfo;

import org.jalvirix.storage.StorableDoc;

public enum ReleaseInfoEntryType {
    @StorableDoc("The content must be a String in HTML format. Please note, that html does no support for auto-line/word wrapping.")
    HTML,
    @StorableDoc("The content must be a LinkContent instance {href:'http://...', label:'Click me'}. Links open in the system browser.")
    LINK,
    @StorableDoc("The content must be a String. Auto-line/word wrapping is supported. ")
    TEXT;
}

/*
 * Holds the data for a clickable link: the address to open and the text shown on it. Both are
 * plain mutable strings with getters and setters for the storage layer. ReleaseInfoEntry lists it
 * as one of its two allowed content types, the one used with the LINK entry type.
 */
package org.jalvirix.updatesys.transport.exchange.releaseInfo;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.StorableDoc;
import org.jalvirix.storage.StorableExample;
import org.jalvirix.storage.TypeRef;

@StorableDoc("Definition of a button. If clicked, the button starts the systems default browser and opens the link")
public class LinkContent implements Storable {
    /**
     * Shared type token for LinkContent. The empty braces create an anonymous subclass of TypeRef.
     */
    public static final TypeRef<LinkContent> TYPE = new TypeRef<LinkContent>(LinkContent.class) {
    };

    public String getHref() {
        return href;
    }

    /**
     * @param href
     *            the href to set
     */
    public void setHref(String href) {
        // No check is made here, so null or an empty string is stored as given.
        this.href = href;
    }

    @StorableDoc("URL to open in the system browsers")
    @StorableExample("\"https://google.de\"")
    private String href;
    private String label;

    /**
     * @return the label
     */
    @StorableDoc("Label of the button")
    @StorableExample("\">Click here<\"")
    public String getLabel() {
        return label;
    }

    /**
     * @param label
     *            the label to set
     */
    public void setLabel(String label) {
        this.label = label;
    }
}

/*
 * Describes one row of release info: a type that decides how the content is read, an optional
 * label, and the content itself. The content is generic so it can be a String for TEXT or HTML, or
 * a LinkContent for LINK. Instances are built either empty, for storage, or from a type and
 * content pair.
 */
package org.jalvirix.updatesys.transport.exchange.releaseInfo;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.StorableDoc;
import org.jalvirix.storage.StorableExample;
import org.jalvirix.storage.StorableTypeAlternatives;

public class ReleaseInfoEntry<Content> implements Storable {
    @StorableDoc("The type of the entry.")
    @StorableExample("\"TEXT\"")
    private ReleaseInfoEntryType type;

    @StorableDoc("The label(left aligned text in the MultiConnect dropdown) of the entry. If null, the entry will span over the complete available width. If \"\", there will be no label, but the entry will only span the right column. ")
    @StorableExample("\"Description\"")
    private String label;

    @StorableDoc("The content of the entry. The actuell value of this property depends on the selected type. @See type property documentation")
    @StorableTypeAlternatives({ String.class, LinkContent.class })
    private Content content;

    public ReleaseInfoEntry() {
    } 

    /**
     * The label is left null here, which the label field's documentation says makes the entry span
     * the full width. Nothing checks that the content's class fits the type, so a mismatched pair
     * is accepted.
     */
    public ReleaseInfoEntry(ReleaseInfoEntryType type, Content content) {
        this.type = type;
        this.content = content;
    }

    public ReleaseInfoEntryType getType() {
        return type;
    }

    public void setType(ReleaseInfoEntryType type) {
        this.type = type;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Content getContent() {
        return content;
    }

    public void setContent(Content content) {
        this.content = content;
    }
}

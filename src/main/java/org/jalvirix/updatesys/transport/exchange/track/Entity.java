package org.jalvirix.updatesys.transport.exchange.track;

import java.util.ArrayList;

import org.jalvirix.storage.Storable;

/**
 * One hardware entity of a category (e.g. one disk) with its properties in collection order.
 */
public class Entity implements Storable {
    /**
     * The order matters: it builds the sort key, so the same properties in another order give
     * another key.
     */
    private ArrayList<Property> properties = new ArrayList<Property>();

    public Entity() {
    }

    public ArrayList<Property> getProperties() {
        return properties;
    }

    public void setProperties(ArrayList<Property> properties) {
        this.properties = properties;
    }

    /**
     * The property lines in order; sorting entities by this text makes their order independent of
     * the order they were found in.
     */
    public String _getSortKey() {
        final StringBuilder sb = new StringBuilder();
        for (final Property p : properties) {
            // Example: model=X and size=2 give "model=X\nsize=2\n". A null key or value appears as
            // "null".
            sb.append(p.getKey()).append('=').append(p.getValue()).append('\n');
        }
        return sb.toString();
    }
}

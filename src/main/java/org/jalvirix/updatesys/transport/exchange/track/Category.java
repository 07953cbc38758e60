package org.jalvirix.updatesys.transport.exchange.track;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.jalvirix.storage.Storable;

/**
 * A named hardware category (e.g. "Windows", "TrustedPlatformModule") holding its entities.
 */
public class Category implements Storable {
    private String            name;
    /**
     * Starts empty, not null; only setEntities can replace the list.
     */
    private ArrayList<Entity> entities = new ArrayList<Entity>();

    public Category() {
    }

    public Category(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<Entity> getEntities() {
        return entities;
    }

    public void setEntities(ArrayList<Entity> entities) {
        this.entities = entities;
    }

    /**
     * Orders the entities by their content, so the same hardware always gives the same ID text
     * and hash, whatever order the entities were collected in.
     */
    public void sort() {
        // Sorts in place. Collections.sort is stable, so entities with equal keys keep their
        // relative order.
        Collections.sort(entities, new Comparator<Entity>() {
            @Override
            public int compare(final Entity a, final Entity b) {
                // Plain String order by UTF-16 code units, not by locale, e.g. "B" sorts before
                // "a".
                return a._getSortKey().compareTo(b._getSortKey());
            }
        });
    }
}

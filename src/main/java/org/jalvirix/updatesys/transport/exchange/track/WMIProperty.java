/*
 * Contract for a named property tied to a WMI table and category, giving its change options and
 * the HIDFeature to set.
 */
package org.jalvirix.updatesys.transport.exchange.track;

import org.jalvirix.utils.NameInterface;

public interface WMIProperty extends NameInterface {

    public MayChangeOn[] getChangeOptions();

    @Override
    public String name();

    public String getWMITableName();

    public String getCategoryName();
    public HIDFeature getFeaturesBitToSet(Category category, Entity entity, Property property);

}

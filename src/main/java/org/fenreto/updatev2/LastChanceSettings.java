package org.fenreto.updatev2;

import org.jalvirix.storage.config.ConfigInterface;
import org.jalvirix.storage.config.annotations.DefaultBooleanValue;

/**
 * Settings read through this interface; the annotation gives the value when none is stored.
 */
public interface LastChanceSettings extends ConfigInterface {

    /**
     * Look for a published rescue jar in the background after every start.
     */
    @DefaultBooleanValue(true)
    boolean isBackgroundLastChanceEnabled();
}

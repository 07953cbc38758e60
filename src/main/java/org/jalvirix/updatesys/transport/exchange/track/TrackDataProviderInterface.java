package org.jalvirix.updatesys.transport.exchange.track;

import java.util.HashMap;

/**
 * Supplies named values for tracking. What the argument means is left to each implementation.
 */
public interface TrackDataProviderInterface {
    /**
     * @return: a Map with variable data
     */
    HashMap<String, Object> getTrackDataMap(Object argument);
}

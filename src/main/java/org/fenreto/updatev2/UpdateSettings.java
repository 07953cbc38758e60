package org.fenreto.updatev2;

import org.jalvirix.storage.config.ConfigInterface;
import org.jalvirix.storage.config.annotations.DefaultBooleanValue;
import org.jalvirix.storage.config.annotations.DefaultLongValue;

/**
 * The user's update preferences.
 */
public interface UpdateSettings extends ConfigInterface {

    /**
     * Defaults when nothing is stored: all three switches on; the interval is 60 * 60 * 1000 =
     * 3,600,000 ms, one hour; the bubble 10,000 ms.
     */
    @DefaultBooleanValue(true)
    boolean isAutoUpdateCheckEnabled();

    @DefaultBooleanValue(true)
    boolean isDoAskMeBeforeInstallingAnUpdateEnabled();

    @DefaultBooleanValue(true)
    boolean isJarDiffEnabled();

    /**
     * ms between background checks
     */
    @DefaultLongValue(60 * 60 * 1000l)
    long getUpdateInterval();

    /**
     * ms the "update done" bubble stays after installing on exit
     */
    @DefaultLongValue(10 * 1000l)
    long getCountdownForInstallUpdatesOnExitBubble();
}

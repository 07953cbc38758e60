package org.jalvirix.updatesys.client.jardelta;

/**
 * 
 * notifier class that is notified when files from diff jar are merged into the new jar.
 * 
 * 
 * 
 */

public interface UpdateNotifyInterface {
    /**
     * path is updated from diff jar.
     * 
     * @param path
     */
    public void onUpdatedJarDiff(String path);
}

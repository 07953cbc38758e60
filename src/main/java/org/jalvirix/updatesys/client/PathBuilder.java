package org.jalvirix.updatesys.client;

import java.io.File;

/**
 * The storage locations of a client.
 */
public interface PathBuilder {

    /**
     * the JSON map of installed server options
     */
    public File getServerOptionsFilePath(UpdateClient client);

    /**
     * the client's UID file; its folder also holds the traffic backlog
     */
    public File getUIDFile(UpdateClient client);

    /**
     * update/versioninfo/&lt;appId&gt;/revision.json
     */
    public File getRevisionFile(UpdateClient client);
}

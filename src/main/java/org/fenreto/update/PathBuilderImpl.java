package org.fenreto.update;

import java.io.File;

import org.jalvirix.updatesys.client.PathBuilder;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.utils.Application;

/**
 * Where a client keeps its state. Revision and server options live below the client's install
 * root, so the self-updater's state goes (and is cleaned up) with its working directory.
 */
public class PathBuilderImpl implements PathBuilder {

    /**
     * The client is not kept; every method takes its client, so one instance serves any client.
     */
    public PathBuilderImpl(UpdateClient updateClient) {
    }

    private File getVersionInfo(UpdateClient c) {
        // For the self-updater this is tmp/update/self/JDU/update/versioninfo/JDU/revision.json,
        // since its install root is its working directory.
        return new File(c.getInstallRoot(), "update/versioninfo/" + c.getSetup().getApplicationIdentifier());
    }

    @Override
    public File getRevisionFile(UpdateClient c) {
        return new File(getVersionInfo(c), "revision.json");
    }

    @Override
    public File getServerOptionsFilePath(UpdateClient c) {
        return new File(getVersionInfo(c), "serveroptions.json");
    }

    @Override
    public File getUIDFile(UpdateClient c) {
        // In the application folder and shared by all clients, so it is not removed with a working
        // directory.
        return Application.getResource("cfg/updateclient/uid");
    }
}

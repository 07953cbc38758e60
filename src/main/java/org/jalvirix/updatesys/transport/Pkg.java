package org.jalvirix.updatesys.transport;

import java.util.ArrayList;
import java.util.Collection;

import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.transport.exchange.PackageResponse;
import org.jalvirix.updatesys.transport.exchange.ResponseStatus;
import org.jalvirix.updatesys.transport.exchange.interfaces.PackageResponseInterface;
import org.jalvirix.updatesys.transport.exchange.interfaces.WaitResponseInterface;

/**
 * The state of one update of a client: the server's status, the wait reply while the package is
 * built, the package reply, and the request parameters it was asked with.
 */
public class Pkg {

    /**
     * -1 for an update built from a package already on disk.
     */
    private final int                         revUrlParameter;
    private final Collection<String>          eidList;
    private final Collection<String>          eipList;
    private final Collection<String>          eirList;
    /**
     * Volatile: the state may be set by one thread and read by another.
     */
    private volatile ResponseStatus           responseStatus;
    private volatile int                      destRevision;
    private volatile WaitResponseInterface    waitResponse;
    private volatile PackageResponseInterface packageResponse;

    public Pkg(ResponseStatus status, int destRevision, int revUrlParameter, Collection<String> eid, Collection<String> eip, Collection<String> eir) {
        this.responseStatus = status;
        this.destRevision = destRevision;
        this.revUrlParameter = revUrlParameter;
        // Copies, so later changes to the extension queue don't alter what was asked. A null list
        // throws a NullPointerException.
        this.eidList = new ArrayList<String>(eid);
        this.eipList = new ArrayList<String>(eip);
        this.eirList = new ArrayList<String>(eir);
    }

    /**
     * An update from a package that is already on disk; the extension lists are the client's
     * current ones.
     */
    public Pkg(UpdateClient client, PackageResponse response) {
        // Takes the extension lists as they stand at this moment.
        this(ResponseStatus.PACKAGE, response.getDestRevision(), -1, client.getExtensionManager().getInstalled(), client.getExtensionManager().getRequestedInstalls(), client.getExtensionManager().getRequestedUninstalls());
        this.packageResponse = response;
    }

    public ResponseStatus getResponseStatus() {
        return responseStatus;
    }

    public void setResponseStatus(ResponseStatus responseStatus) {
        this.responseStatus = responseStatus;
    }

    public int getDestRevision() {
        return destRevision;
    }

    public void setDestRevision(int destRevision) {
        this.destRevision = destRevision;
    }

    /**
     * null unless the server asks the client to wait
     */
    public WaitResponseInterface getWaitResponse() {
        // Stays null until set.
        return waitResponse;
    }

    public void setWaitResponse(WaitResponseInterface waitResponse) {
        this.waitResponse = waitResponse;
    }

    public PackageResponseInterface getPackageResponse() {
        return packageResponse;
    }

    public void setPackageResponse(PackageResponseInterface packageResponse) {
        this.packageResponse = packageResponse;
    }

    /**
     * the source revision sent as "rev"
     */
    public int getRevUrlParameter() {
        return revUrlParameter;
    }

    public Collection<String> getEidList() {
        return eidList;
    }

    public Collection<String> getEipList() {
        return eipList;
    }

    public Collection<String> getEirList() {
        return eirList;
    }

    @Override
    public String toString() {
        // e.g. "Pkg|PACKAGE|-1->42".
        return "Pkg|" + responseStatus + "|" + revUrlParameter + "->" + destRevision;
    }
}

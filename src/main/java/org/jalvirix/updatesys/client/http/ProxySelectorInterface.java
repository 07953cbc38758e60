package org.jalvirix.updatesys.client.http;

import java.net.URL;
import java.util.List;

import org.jalvirix.utils.net.httpconnection.HTTPProxy;

/**
 * Chooses the proxies for a connection. Background senders switch its dialogs off for their own
 * thread.
 */
public interface ProxySelectorInterface {

    /**
     * @return the proxies to try in order; null or empty means a direct connection
     */
    public List<HTTPProxy> getProxies(URL url) throws ProxySelectorException;

    /**
     * Per thread: switching it off on one thread leaves the dialogs of other threads as they are.
     */
    public void setDialogAskNoConnectionAllowedForCurrentThread(boolean allowed);

    public void setDialogAskAuthRequiredAllowedForCurrentThread(boolean allowed);
}

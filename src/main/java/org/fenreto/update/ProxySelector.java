package org.fenreto.update;

import java.net.URL;
import java.util.List;

import org.jalvirix.updatesys.client.http.ProxySelectorInterface;
import org.jalvirix.utils.net.httpconnection.HTTPProxy;

/**
 * The update clients' proxy selector: once the application's handler is set, it decides; before
 * that, the updater connects directly.
 */
public class ProxySelector implements ProxySelectorInterface {

    private static final ProxySelector INSTANCE = new ProxySelector();

    public static ProxySelector getInstance() {
        return INSTANCE;
    }

    /**
     * Volatile and read once into a local, so the null check and the call see the same manager.
     */
    private volatile UpdateManager um;

    private ProxySelector() {
    }

    public void setUpdateManager(UpdateManager um) {
        this.um = um;
    }

    @Override
    public List<HTTPProxy> getProxies(URL url) {
        final UpdateManager um = this.um;
        // null means no proxy list is chosen here, per the class comment a direct connection.
        if (um == null || !um.hasJDHandler()) return null;
        return um.selectProxy(url);
    }

    @Override
    public void setDialogAskNoConnectionAllowedForCurrentThread(boolean allowed) {
        // this selector never shows dialogs
    }

    /**
     * Ignored as well: this selector never asks.
     */
    @Override
    public void setDialogAskAuthRequiredAllowedForCurrentThread(boolean allowed) {
    }
}

package org.jalvirix.updatesys.client;

import org.jalvirix.storage.config.ConfigInterface;
import org.jalvirix.storage.config.annotations.DefaultStringValue;

/**
 * The persisted setup of an update client (cfg/updateclient/Setup.json for the main application).
 * Missing values come from the storage handler's default factory (the annotated defaults).
 */
public interface Setup extends ConfigInterface {

    /**
     * Must equal the "appID" in a package's package.json, otherwise runPackageInstallation refuses
     * the package.
     */
    @DefaultStringValue("FenreTo")
    public String getApplicationIdentifier();

    public void setApplicationIdentifier(String id);

    public String getNamespace();

    /**
     * base URL of the update server, ending with "/"
     */
    @DefaultStringValue("http://localhost:8090/")
    public String getServerURL();

    /**
     * RSA public key, Base64 of its X.509 form. Empty means no key: signature checks then fail.
     */
    @DefaultStringValue("")
    public String getPublicKey();

    /**
     * An existing UpdateClient keeps the key it parsed when it was built.
     */
    public void setPublicKey(String key);
}

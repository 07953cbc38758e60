/*
 * Builds the request URL for one update-server action: the server base URL, the action, then query
 * parameters for application id, installed revision, installed extension ids, extensions requested
 * for install and uninstall, the jar-diff flag and the deduplication mode. createURL reads these
 * from the client's setup, extension manager and update options, appends the caller's extra text,
 * then calls the append hook so subclasses can add parameters last.
 */
package org.jalvirix.updatesys.client.defaultimpl;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collection;

import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.UrlFactoryInterface;
import org.jalvirix.updatesys.client.extensions.ExtensionManager;
import org.jalvirix.updatesys.transport.exchange.UpdateOptions;
import org.jalvirix.utils.ExtIOException;

/**
 * Builds &lt;serverURL&gt;&lt;action&gt;?app=..&amp;rev=..&amp;eid=..&amp;eip=..&amp;eir=..&amp;jd=..&amp;dm=..;
 * subclasses add their own parameters in append().
 */
public class UrlFactoryImpl implements UrlFactoryInterface {

    private final UpdateClient client;

    public UrlFactoryImpl(UpdateClient client) {
        this.client = client;
    }

    protected UpdateClient getClient() {
        return client;
    }

    public String encode(String value) {
        try {
            // A null value becomes the empty string, so a missing identifier yields "app=" rather
            // than "app=null".
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Joins ids with commas and encodes the whole string, so commas become %2C; ["a","b"] gives
     * "a%2Cb" and an empty collection gives "".
     */
    protected String csv(Collection<String> ids) {
        final StringBuilder sb = new StringBuilder();
        for (final String id : ids) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(id);
        }
        return encode(sb.toString());
    }

    @Override
    public URL createURL(String action, String extra) throws InterruptedException {
        final UpdateClient client = getClient();
        String base = client.getSetup().getServerURL();
        if (!base.endsWith("/")) {
            base += "/";
        }
        final ExtensionManager ext = client.getExtensionManager();
        final UpdateOptions options = client.getUpdateOptions();
        final StringBuilder sb = new StringBuilder(base);
        sb.append(action);
        sb.append("?app=").append(encode(client.getSetup().getApplicationIdentifier()));
        // Stays -1 when readRevision throws ExtIOException; the error is logged and building
        // continues.
        int rev = -1;
        try {
            rev = client.readRevision().getId();
        } catch (ExtIOException e) {
            // unknown revision: the server then sends a full package
            client.getLogger().log(e);
        }
        sb.append("&rev=").append(rev);
        sb.append("&eid=").append(csv(ext.getInstalled()));
        sb.append("&eip=").append(csv(ext.getRequestedInstalls()));
        sb.append("&eir=").append(csv(ext.getRequestedUninstalls()));
        sb.append("&jd=").append(options.isJarDiffEnabled());
        // A null mode sends "dm=" with an empty value; otherwise the enum constant's name.
        sb.append("&dm=").append(options.getDeduplicationMode() == null ? "" : options.getDeduplicationMode().name());
        // Appended without encoding, so the caller must encode it and start it with "&".
        if (extra != null) {
            sb.append(extra);
        }
        append(sb);
        try {
            return new URL(sb.toString());
        } catch (MalformedURLException e) {
            // A bad server URL surfaces as an unchecked exception whose message holds the full URL
            // text.
            throw new IllegalStateException("Invalid server URL: " + sb, e);
        }
    }

    /**
     * Hook for further "&amp;key=value" parameters; values go through encode().
     */
    protected void append(StringBuilder sb) throws InterruptedException {
    }
}

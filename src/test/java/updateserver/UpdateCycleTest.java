package updateserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

import org.fenreto.update.PathBuilderImpl;
import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.updatesys.client.ImplBuilder;
import org.jalvirix.updatesys.client.PathBuilder;
import org.jalvirix.updatesys.client.Setup;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.UrlFactoryInterface;
import org.jalvirix.updatesys.client.defaultimpl.UrlFactoryImpl;
import org.jalvirix.updatesys.client.defaultimpl.http.HttpClientImpl;
import org.jalvirix.updatesys.client.http.HttpClientInterface;
import org.jalvirix.updatesys.transport.TransportException;
import org.jalvirix.updatesys.transport.exchange.ResponseStatus;
import org.jalvirix.updatesys.transport.exchange.SyncedTime;
import org.jalvirix.utils.logging2.LogInterface;
import org.jalvirix.utils.logging2.LogSource;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The update client's network side against the server stand-in: check, package, download, install. */
public class UpdateCycleTest {
    private ServerFixture fx;

    @BeforeEach
    public void setUp() throws Exception {
        fx = new ServerFixture();
    }

    @AfterEach
    public void tearDown() throws Exception {
        fx.close();
    }

    /** a client of the fixture's app folder; urev (updater revision) is sent when >= 0 */
    public static UpdateClient client(final int urev) throws Exception {
        final Setup setup = JsonConfig.create("cfg/updateclient/Setup", Setup.class);
        return new UpdateClient(setup, new ImplBuilder() {
            public HttpClientInterface createHTTPClient(final UpdateClient client) {
                return new HttpClientImpl(client.getLogger());
            }

            public LogInterface createLogger(final UpdateClient client) {
                return new LogSource("test");
            }

            public PathBuilder createPathbuilder(final UpdateClient client) {
                return new PathBuilderImpl(client);
            }

            public UrlFactoryInterface createUrlBuilder(final UpdateClient client) {
                return new UrlFactoryImpl(client) {
                    @Override
                    protected void append(final StringBuilder sb) throws InterruptedException {
                        if (urev >= 0) {
                            sb.append("&urev=").append(urev);
                        }
                    }
                };
            }
        });
    }

    private static void update(final UpdateClient client) throws Exception {
        client.runUpdateCheck();
        assertFalse(client.isAtHead());
        client.createPackage();
        final File pkg = client.runPackageDownload();
        client.runPackageInstallation(pkg, false);
    }

    @Test
    public void checkCreateDownloadInstall() throws Exception {
        final UpdateClient client = client(-1);
        client.writeRevision(1);
        assertEquals(SyncedTime.SyncType.NONE, client.getServerTime().now().getType());
        update(client);
        assertEquals(2, client.readRevision().getId());
        assertEquals(Collections.emptyList(), fx.differences(2));
        // the jar came as a diff (jar diffs are on by default) and the signed server option was stored
        assertTrue(new String(UpdateServer.read(client.getPathBuilder().getServerOptionsFilePath(client)), "UTF-8").contains("maxConnections"));
        client.runUpdateCheck();
        assertTrue(client.isAtHead());
        // every reply carries the server's time: the client clock is now synced with it
        final SyncedTime now = client.getServerTime().now();
        assertNotEquals(SyncedTime.SyncType.NONE, now.getType());
        assertTrue(Math.abs(now.getMs() - System.currentTimeMillis()) < 5000);
    }

    @Test
    public void extensionInstallAtHeadRevision() throws Exception {
        final UpdateClient client = client(-1);
        client.writeRevision(1);
        update(client);
        assertFalse(new File(fx.appDir, "extensions/ext1/ext.txt").exists());
        client.getExtensionManager().requestInstallation("ext1");
        update(client);
        assertEquals("extension 1", new String(UpdateServer.read(new File(fx.appDir, "extensions/ext1/ext.txt")), "UTF-8"));
        assertTrue(client.getExtensionManager().isInstalled("ext1"));
        client.runUpdateCheck();
        assertTrue(client.isAtHead());
    }

    @Test
    public void updaterBehindAsksForSelfUpdate() throws Exception {
        ServerFixture.jar(new File(fx.dataDir, UpdateServer.UPDATER_ID + "/3/FenreTo.jar"), "a.txt", "a");
        final UpdateClient client = client(2);
        client.writeRevision(1);
        client.runUpdateCheck();
        assertEquals(ResponseStatus.SELFUPDATE, client.getUpdate().getResponseStatus());
    }

    @Test
    public void stoppedServerFailsWithTransportException() throws Exception {
        final UpdateClient client = client(-1);
        fx.server.stop();
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            assertThrows(TransportException.class, client::runUpdateCheck);
        });
    }
}

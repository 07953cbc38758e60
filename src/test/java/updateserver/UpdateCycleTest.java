package updateserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Collections;

import org.jalvirix.updatesys.client.TestClients;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.transport.exchange.SyncedTime;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.IO;
import org.junit.jupiter.api.Test;

/** The update client's network side against the server stand-in: check, package, download, install. */
public class UpdateCycleTest {

    @Test
    public void checkCreateDownloadInstall() throws Exception {
        try (ServerFixture fx = new ServerFixture()) {
            final UpdateClient client = TestClients.client();
            client.writeRevision(1);
            assertEquals(SyncedTime.SyncType.NONE, client.getServerTime().now().getType());
            client.runUpdateCheck();
            assertFalse(client.isAtHead());
            client.createPackage();
            final File pkg = client.runPackageDownload();
            client.runPackageInstallation(pkg, false);
            assertEquals(2, client.readRevision().getId());
            assertEquals(Collections.emptyList(), fx.differences(2));
            assertFalse(new File(fx.appDir, "tmp/update/backup").exists(), "the backups are removed");
            // the jar came as a diff (jar diffs are on by default) and the signed server option was stored
            assertTrue(new String(IO.readFile(client.getPathBuilder().getServerOptionsFilePath(client)), "UTF-8").contains("maxConnections"));
            client.runUpdateCheck();
            assertTrue(client.isAtHead());
            // every reply carries the server's time: the client clock is now synced with it
            final SyncedTime now = client.getServerTime().now();
            assertNotEquals(SyncedTime.SyncType.NONE, now.getType());
            assertTrue(Math.abs(now.getMs() - System.currentTimeMillis()) < 5000);
        }
    }
}

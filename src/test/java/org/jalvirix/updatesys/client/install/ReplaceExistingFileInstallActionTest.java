/*
 * Exercises the revert and cleanup steps of ReplaceExistingFileInstallAction, built from a backup
 * path and a destination path relative to the application root. revert moves the backup over the
 * destination, creating a missing parent, and throws RevertException when there is no backup.
 * cleanup deletes the backup and, given a FileList, replaces the deleted backup paths in it with
 * the destination.
 */
package org.jalvirix.updatesys.client.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;

import org.jalvirix.updatesys.client.FileList;
import org.jalvirix.updatesys.client.TestClients;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.utils.IO;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class ReplaceExistingFileInstallActionTest {
    private File         root;
    private UpdateClient client;

    @BeforeEach
    public void setUp() throws Exception {
        root = TestClients.newRoot();
        client = TestClients.client();
    }

    @AfterEach
    public void tearDown() {
        System.clearProperty("application.root");
    }

    private String read(String rel) throws Exception {
        return IO.readFileToString(new File(root, rel));
    }

    @Test
    public void revertMovesTheBackupBack() throws Exception {
        IO.writeStringToFile(new File(root, "bak/a.txt"), "old");
        IO.writeStringToFile(new File(root, "dir/a.txt"), "new");
        // Backup bak/a.txt, destination dir/a.txt: afterwards the destination holds the backup's
        // content and the backup is gone.
        new ReplaceExistingFileInstallAction("bak/a.txt", "dir/a.txt").revert(client);
        assertEquals("old", read("dir/a.txt"));
        assertFalse(new File(root, "bak/a.txt").exists());
        // a removed parent folder is made again
        IO.writeStringToFile(new File(root, "bak/b.txt"), "b");
        // gone/ does not exist before this revert.
        new ReplaceExistingFileInstallAction("bak/b.txt", "gone/b.txt").revert(client);
        assertEquals("b", read("gone/b.txt"));
    }

    @Test
    public void revertWithoutBackupKeepsTheDestination() throws Exception {
        IO.writeStringToFile(new File(root, "a.txt"), "new");
        // With no backup file the revert throws and leaves the current destination untouched.
        assertThrows(RevertException.class, () -> new ReplaceExistingFileInstallAction("bak/a.txt", "a.txt").revert(client));
        assertEquals("new", read("a.txt"));
    }

    @Test
    public void cleanupDeletesTheBackupAndRegistersTheDestination() throws Exception {
        IO.writeStringToFile(new File(root, "bak/d/x.txt"), "x");
        IO.writeStringToFile(new File(root, "d/y.txt"), "y");
        final FileList list = new FileList();
        // Paths go in as converted by the client, the form the list's keys have.
        list.addFile(client.convertRelPath("bak/d/x.txt"));
        // A folder pair: cleanup removes bak/d together with its child.
        new ReplaceExistingFileInstallAction("bak/d", "d").cleanup(client, list);
        assertFalse(new File(root, "bak/d").exists());
        // the deleted backup children leave the list, the kept destination folder joins it
        assertEquals("[d]", list.getFiles().keySet().toString());
        // no list: only the delete
        IO.writeStringToFile(new File(root, "bak/z.txt"), "z");
        // A null list is accepted; cleanup then only deletes the backup.
        new ReplaceExistingFileInstallAction("bak/z.txt", "z.txt").cleanup(client, null);
        assertFalse(new File(root, "bak/z.txt").exists());
    }
}

package org.fenreto.update.launcher;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import org.fenreto.logging.LogController;
import org.fenreto.update.UpdateManager;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.logging2.LogSource;

/**
 * The self-test of a freshly unpacked updater (started with -selftest &lt;relPath&gt; &lt;root&gt;).
 * It checks that the new updater reads its state and reaches the update server, then writes "OK"
 * or "FAILED: reason" to &lt;root&gt;/&lt;relPath&gt;, the file the installing updater polls for.
 */
public class SelfTest {

    /**
     * Whole-string match of tmp/selftest_<digits> with either separator, e.g. "tmp\selftest_12";
     * no prefix, suffix or other folder passes.
     */
    private static final String RELPATH_REGEX = "tmp[/\\\\]selftest_(\\d+)";

    private final UpdateManager um;
    private final File          root;
    private final String        relPath;
    private final LogSource     logger = LogController.getInstance().getLogger(SelfTest.class.getName());

    public SelfTest(final UpdateManager um, final File root, final String relPath) {
        this.um = um;
        this.root = root;
        this.relPath = relPath;
    }

    public void run() throws InvalidKeySpecException, NoSuchAlgorithmException, IOException, InterruptedException {
        // Only the poll file may be written, never an arbitrary path of the installation.
        if (!relPath.matches(RELPATH_REGEX)) {
            throw new IOException("Invalid selftest path: " + relPath);
        }
        String answer;
        try {
            logger.info("Selftest: revision " + um.getClient().readRevision());
            um.getClient().runUpdateCheck();
            answer = "OK";
        } catch (final InterruptedException e) {
            throw e;
        } catch (final Exception e) {
            logger.log(e);
            answer = "FAILED: " + e;
        }
        logger.info("Selftest result: " + answer);
        final File result = new File(root, relPath);
        // tmp/ may not exist yet in a freshly unpacked root.
        result.getParentFile().mkdirs();
        IO.writeStringToFile(result, answer);
    }
}

package org.fenreto.update.launcher;

import java.io.File;
import java.security.Security;

/**
 * SecureRandom on /dev/random may block for a long time on machines with little entropy (headless
 * servers, fresh VMs), which stalls the first HTTPS request or key operation. The non-blocking
 * /dev/urandom is used instead. Settings given on the command line are kept.
 */
public class ByPassEntropyBlock {

    /**
     * Run before the first SecureRandom is created, since these properties are read when the seed
     * source starts up.
     */
    public static void init() {
        if (!new File("/dev/urandom").exists()) {
            // Windows and others have no such device and do not block.
            return;
        }
        // A -Djava.security.egd given on the command line wins over the value set here.
        if (System.getProperty("java.security.egd") == null) {
            // The "/./" form is needed on old JREs that treat "file:/dev/urandom" as /dev/random.
            System.setProperty("java.security.egd", "file:/dev/./urandom");
        }
        // The security property is the source used when java.security.egd is unset.
        Security.setProperty("securerandom.source", "file:/dev/./urandom");
    }
}

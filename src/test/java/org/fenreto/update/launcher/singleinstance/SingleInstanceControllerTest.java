/*
 * Checks that arguments a second SingleInstanceController sends to a running one before the
 * running one has a listener are kept and delivered once setArgumentsListener is called.
 * TestClients.newRoot supplies a fresh application.root, which the finally clears again.
 */
package org.fenreto.update.launcher.singleinstance;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.jalvirix.updatesys.client.TestClients;
import org.jalvirix.utils.singleapp.AnotherInstanceRunningException;
import org.junit.jupiter.api.Test;

public class SingleInstanceControllerTest {

    @Test
    public void argumentsHandedOverBeforeTheApplicationListensAreKept() throws Exception {
        TestClients.newRoot();
        try {
            final SingleInstanceController running = new SingleInstanceController();
            running.start();
            final SingleInstanceController second = new SingleInstanceController();
            // start on the second controller fails because the first one already holds the
            // instance.
            assertThrows(AnotherInstanceRunningException.class, second::start);
            assertTrue(second.sendToRunningInstance(new String[] { "--focus" }));

            final List<String[]> received = new ArrayList<String[]>();
            running.setArgumentsListener(new SingleInstanceController.ArgumentsListener() {
                @Override
                public void onArguments(final String[] args) {
                    received.add(args);
                }
            });
            // Nothing waits between setting the listener and this check, so the held arguments are
            // delivered during setArgumentsListener itself.
            assertEquals(1, received.size());
            assertArrayEquals(new String[] { "--focus" }, received.get(0));
        } finally {
            System.clearProperty("application.root");
        }
    }
}
